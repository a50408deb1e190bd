package com.zalrevio.core.utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.zalrevio.core.APPContext;

import java.io.File;

/**
 * 文件路径: "file://" is dropped, other URLs (http...) stay as they are and a relative path lies
 * under the app's files folder.
 */
public class FileManager {

    public static String getAbsolutePath(String path) {
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        } else if (path.contains("://")) {
            return path;
        }
        if (path.startsWith(File.separator)) {
            return path;
        }
        return new File(APPContext.get().getFilesDir(), path).getAbsolutePath();
    }

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
