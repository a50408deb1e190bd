package com.zalrevio.plugin.downloader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 解析结果: the tables a document (or several) described, with their columns and the rows written.
 */
public class CommonDataRule {
    public final Map<String, Table> tables = new LinkedHashMap<>();

    public static class Table {
        public final String name;
        public final List<String> columns = new ArrayList<>();
        public int rows;

        Table(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name + columns + "=" + rows + " rows";
        }
    }

    @Override
    public String toString() {
        return "CommonDataRule" + tables.values();
    }
}
