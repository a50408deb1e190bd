package com.zalrevio.core.util;

import com.zalrevio.core.utils.FileManager;

/**
 * 文件工具: paths as FileManager resolves them ("file://" dropped, relative under files/).
 */
public class FileUtils {

    public static String getAbsolutePath(String path) {
        return FileManager.getAbsolutePath(path);
    }
}
