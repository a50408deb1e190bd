/*
 * Thin static wrappers over Timber that set a tag on each call, so where the output goes depends
 * on the Timber trees the app has planted.
 */
package com.zalrevio.core;

import timber.log.Timber;

/**
 * 日志, through Timber under the caller's tag.
 */
public class L {

    public static void d(String tag, String msg) {
        Timber.tag(tag).d(msg);
    }

    public static void i(String tag, String msg) {
        Timber.tag(tag).i(msg);
    }

    public static void e(String tag, String msg) {
        Timber.tag(tag).e(msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Timber.tag(tag).e(t, msg);
    }
}
