/*
 * Parses one or more response documents and writes their rules into one SQLite database.
 * parseMultipleJson opens the file and a single transaction; parseDocument walks each top-level
 * object; parseRule creates each table on first meeting; writeRows streams the rows into a
 * compiled insert. The shared CommonDataRule records what was written and tells parseRule which
 * tables this call has already made.
 */
package com.zalrevio.plugin.downloader;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONReader;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 通用数据解析: streams a document with fastjson's JSONReader into the SQLite file at dbPath.
 * <pre>
 * {"code": 0, "msg": "", "rules": [{"table": "user", "columns": ["id", "name"], "rows": [[1, "Ann"], [2, "Bob"]]}]}
 * </pre>
 * "code"/"msg" are optional; a code other than 0 makes it an error document (MResponseException).
 * In a rule, "table" and "columns" come before "rows"; other keys are skipped. A table named by
 * the document is dropped and made anew the first time one call meets it, and appended to after.
 * All is written in one transaction: an error leaves the database as it was.
 */
public class CommonDataDownloadLogic {

    public static CommonDataRule parseJson(String dbPath, JSONReader reader) throws MResponseException {
        return parseMultipleJson(dbPath, Collections.singletonList(reader));
    }

    public static CommonDataRule parseMultipleJson(String dbPath, List<JSONReader> readers) throws MResponseException {
        File file = new File(dbPath);
        if (file.getParentFile() != null) {
            // openOrCreateDatabase cannot create the file when its folder is missing.
            file.getParentFile().mkdirs();
        }
        CommonDataRule result = new CommonDataRule();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            db.beginTransaction();
            try {
                for (JSONReader reader : readers) {
                    // All readers share result, so a table named in two documents is made once and
                    // the second document's rows are appended.
                    parseDocument(db, reader, result);
                }
                // This is reached only when every document has parsed. Any exception, including an
                // MResponseException from a later document, skips it, and endTransaction then
                // rolls back all rows.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            db.close();
        }
        return result;
    }

    private static void parseDocument(SQLiteDatabase db, JSONReader reader, CommonDataRule result) throws MResponseException {
        int code = 0;
        String msg = null;
        reader.startObject();
        while (reader.hasNext()) {
            String key = reader.readString();
            if ("code".equals(key)) {
                Object value = reader.readObject();
                // A code may be a number or text: 0 and "0" both pass, " 12 " reads as 12, and
                // text that is not a number throws NumberFormatException.
                code = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
            } else if ("msg".equals(key)) {
                Object value = reader.readObject();
                msg = value == null ? null : String.valueOf(value);
            } else if ("rules".equals(key)) {
                reader.startArray();
                while (reader.hasNext()) {
                    parseRule(db, reader, result);
                }
                reader.endArray();
            } else {
                // readObject consumes the unknown value whole, so the reader stays at the next
                // key.
                reader.readObject();
            }
        }
        reader.endObject();
        // The code is checked only after the whole object is read, so rules before or after it are
        // already inserted; the throw then rolls them back with the transaction.
        if (code != 0) {
            throw new MResponseException(code, msg);
        }
    }

    private static void parseRule(SQLiteDatabase db, JSONReader reader, CommonDataRule result) {
        String table = null;
        List<String> columns = new ArrayList<>();
        reader.startObject();
        while (reader.hasNext()) {
            String key = reader.readString();
            if ("table".equals(key)) {
                table = checkName(reader.readString());
            } else if ("columns".equals(key)) {
                reader.startArray();
                while (reader.hasNext()) {
                    columns.add(checkName(reader.readString()));
                }
                reader.endArray();
            } else if ("rows".equals(key)) {
                // Keys are read in document order, so "rows" must follow both "table" and
                // "columns".
                if (table == null || columns.isEmpty()) {
                    throw new IllegalArgumentException("rule without table or columns before its rows");
                }
                CommonDataRule.Table t = result.tables.get(table);
                // Only the first rule for a table in this call drops and creates it. Later rules
                // reuse it, and their insert names their own columns, which must exist in that
                // table.
                if (t == null) {
                    t = new CommonDataRule.Table(table);
                    t.columns.addAll(columns);
                    result.tables.put(table, t);
                    db.execSQL("DROP TABLE IF EXISTS " + quote(table));
                    // Columns are made without declared types, so SQLite keeps each value in the
                    // form bind gives it.
                    db.execSQL("CREATE TABLE " + quote(table) + " (" + join(columns, false) + ")");
                }
                writeRows(db, reader, t, columns);
            } else {
                reader.readObject();
            }
        }
        reader.endObject();
    }

    private static void writeRows(SQLiteDatabase db, JSONReader reader, CommonDataRule.Table table, List<String> columns) {
        SQLiteStatement insert = db.compileStatement("INSERT INTO " + quote(table.name)
                + " (" + join(columns, false) + ") VALUES (" + join(columns, true) + ")");
        try {
            reader.startArray();
            while (reader.hasNext()) {
                // Clearing per row makes a short row end in NULLs instead of the previous row's
                // values: columns [id, name] and row [3] insert 3 and NULL.
                insert.clearBindings();
                int i = 0;
                reader.startArray();
                while (reader.hasNext()) {
                    Object value = reader.readObject();
                    if (++i > columns.size()) {
                        // table.rows + 1 is this row's place among all rows written to the table
                        // in this call.
                        throw new IllegalArgumentException("table " + table.name + " row " + (table.rows + 1) + " has more values than columns");
                    }
                    bind(insert, i, value);
                }
                reader.endArray();
                insert.executeInsert();
                table.rows++;
            }
            reader.endArray();
        } finally {
            insert.close();
        }
    }

    private static void bind(SQLiteStatement statement, int index, Object value) {
        if (value == null) {
            statement.bindNull(index);
        } else if (value instanceof Boolean) {
            statement.bindLong(index, (Boolean) value ? 1 : 0);
        } else if (value instanceof Integer || value instanceof Long || value instanceof BigInteger && ((BigInteger) value).bitLength() < 64) {
            statement.bindLong(index, ((Number) value).longValue());
        } else if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            statement.bindDouble(index, ((Number) value).doubleValue());
        } else if (value instanceof String) {
            statement.bindString(index, (String) value);
        } else {
            // Nested arrays and objects are stored as their JSON text.
            statement.bindString(index, value instanceof Number ? value.toString() : JSON.toJSONString(value));
        }
    }

    /** Table and column names cannot be parameters: they must be non-empty, without NUL, not sqlite_*. */
    private static String checkName(String name) {
        if (name == null || name.trim().isEmpty() || name.indexOf('\0') >= 0
                || name.toLowerCase(Locale.ROOT).startsWith("sqlite_")) {
            throw new IllegalArgumentException("bad table or column name: " + name);
        }
        return name;
    }

    private static String quote(String name) {
        // Doubling inner quotes keeps the name a single identifier: my"col becomes "my""col".
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    private static String join(List<String> columns, boolean placeholders) {
        StringBuilder sb = new StringBuilder();
        for (String column : columns) {
            // For [id, name] this gives "id", "name" or, with placeholders, ?, ?.
            sb.append(sb.length() == 0 ? "" : ", ").append(placeholders ? "?" : quote(column));
        }
        return sb.toString();
    }
}
