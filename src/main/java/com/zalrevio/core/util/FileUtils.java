package com.zalrevio.core.util;

import android.text.TextUtils;

import com.zalrevio.core.utils.FileManager;

import java.io.File;
import java.io.IOException;

/**
 * 文件工具: paths as the page sends them ("file://...", absolute, or relative to the app's files folder).
 */
public class FileUtils {

    /** The path on disk; an empty path, or the page's null ("null"), is returned as it is. */
    public static String getAbsolutePath(String path) {
        if (TextUtils.isEmpty(path) || "null".equalsIgnoreCase(path)) {
            return path;
        }
        return FileManager.getAbsolutePath(path);
    }

    /** True when the path names an existing file (not a folder). */
    public static boolean isExistFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return new File(getAbsolutePath(path)).isFile();
    }

    /** Makes the file's parent folders and the (empty) file if absent; returns the file. */
    public static File mkdirFiles(String path) throws IOException {
        File file = new File(getAbsolutePath(path));
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create folder " + parent);
        }
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("cannot create file " + file);
        }
        return file;
    }

    /** Size in bytes of a file, or of everything under a folder. */
    public static long getDirOrFileSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirOrFileSize(child);
            }
        }
        return size;
    }
}
