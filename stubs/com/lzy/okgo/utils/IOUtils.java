/*
 * Stand-in for OkGo's IOUtils (com.lzy.okgo): closing and creating files and folders.
 */
package com.lzy.okgo.utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class IOUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    public static boolean createFolder(String path) {
        return path != null && createFolder(new File(path));
    }

    public static boolean createFolder(File folder) {
        return folder.isDirectory() || folder.mkdirs();
    }

    public static boolean createFile(File file) {
        try {
            File parent = file.getParentFile();
            if (parent != null) createFolder(parent);
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }
}
