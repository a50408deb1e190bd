package com.zalrevio.core.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 位图工具.
 */
public class MBitmapUtils {

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /** Writes the bitmap as a JPEG of the given quality (0-100) to path (its folders must exist). */
    public static void bitmapSaveToFile(Bitmap bitmap, String path, int quality) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("bitmap not written: " + path);
            }
            out.flush();
        } finally {
            out.close();
        }
    }
}
