package com.zalrevio.core.util;

import com.zalrevio.core.utils.FileManager;

/**
 * 文件工具: a page's path ("file://...", absolute, or relative to the app's files folder) made absolute.
 */
public class FileUtils {

    public static String getAbsolutePath(String path) {
        return FileManager.getAbsolutePath(path);
    }
}
