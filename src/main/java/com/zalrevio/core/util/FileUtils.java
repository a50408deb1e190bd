package com.zalrevio.core.util;

import android.text.TextUtils;

import com.zalrevio.core.utils.FileManager;

import java.io.File;

/**
 * 文件工具: paths as the page gives them ("file://", or relative to the app's files folder).
 */
public class FileUtils {

    /** The absolute path; an empty or null path is returned as it is. */
    public static String getAbsolutePath(String path) {
        return TextUtils.isEmpty(path) ? path : FileManager.getAbsolutePath(path);
    }

    public static boolean isExistFile(String path) {
        return !TextUtils.isEmpty(path) && new File(getAbsolutePath(path)).exists();
    }

    /** The file at path, with its parent folders made. */
    public static File mkdirFiles(String path) {
        File file = new File(getAbsolutePath(path));
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file;
    }

    /** Bytes of a file, or of everything under a folder. */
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
