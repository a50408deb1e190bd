/*
 * Stand-in for OkGo's FileConvert (com.lzy.okgo): saves a response body to a file in the
 * external storage's download folder, named after the last part of the URL.
 */
package com.lzy.okgo.convert;

import android.os.Environment;
import android.text.TextUtils;

import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

public class FileConvert {
    private final String folder;

    public FileConvert() {
        folder = Environment.getExternalStorageDirectory() + File.separator + "download";
    }

    public File convertResponse(Response response) throws Throwable {
        if (!response.isSuccessful() || response.body() == null) {
            throw new IllegalStateException("http " + response.code());
        }
        // The name comes only from the URL's last path segment, so a URL ending in /app.apk gives
        // app.apk; OkGo itself first looks at the Content-Disposition header.
        String name = response.request().url().pathSegments().isEmpty() ? null
                : response.request().url().pathSegments().get(response.request().url().pathSegments().size() - 1);
        if (TextUtils.isEmpty(name)) {
            name = "download_" + System.currentTimeMillis();
        }
        File dir = new File(folder);
        IOUtils.createFolder(dir);
        File file = new File(dir, name);
        InputStream in = response.body().byteStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(response);
        }
        return file;
    }
}
