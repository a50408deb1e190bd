/*
 * Registers a main-thread observer on external images. On every change it reads the newest image's
 * file path. When that path contains "screenshot" in any case and differs from the last reported
 * path, it is sent to the callback with keep set, so the page can receive many results. A change
 * that arrives before setCallback is dropped and does not update lastPath. start does nothing
 * while already started. stop unregisters the observer, after which start can run again.
 */
package com.zalrevio.plugin.utils;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.zalrevio.core.base.CallbackWrapper;

import java.util.Locale;

/**
 * 截屏监听: watches the media store and reports each new image whose path names a screenshot to
 * the kept callback, until stop().
 */
public class ScreenshotMonitor {
    private final Activity activity;
    private CallbackWrapper callback;
    private ContentObserver observer;
    private String lastPath;

    public ScreenshotMonitor(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(CallbackWrapper callback) {
        this.callback = callback;
    }

    public void start() {
        if (observer != null) {
            return;
        }
        // The handler ties onChange to the main thread, so checkLatest and lastPath are only
        // touched there.
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                checkLatest();
            }
        };
        activity.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    public void stop() {
        if (observer != null) {
            activity.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    private void checkLatest() {
        // The images are sorted newest first by DATE_ADDED, so moveToFirst lands on the latest
        // one. Only the DATA column, the file path, is read.
        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                String path = cursor.getString(0);
                // One new image can fire several onChange calls, and the lastPath check reports it
                // once. For example, two changes for the same Screenshots/a.png give one success.
                if (path != null && !path.equals(lastPath)
                        && path.toLowerCase(Locale.ENGLISH).contains("screenshot") && callback != null) {
                    lastPath = path;
                    callback.keep(true).success(path);
                }
            }
        } finally {
            // Closed in finally, so the cursor is released even when the callback throws.
            cursor.close();
        }
    }
}
