package com.zalrevio.core.utils;

import android.content.Context;

import com.zalrevio.core.APPContext;

/**
 * Creates a preferences class over the application context; the values live in its
 * SharedPreferences, so every instance sees the same ones.
 */
public class PrefsHelper {

    public static <T> T getPrefs(Class<T> cls) {
        try {
            return cls.getConstructor(Context.class).newInstance(APPContext.get());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
