package com.zalrevio.core.utils;

import android.content.Context;

import com.zalrevio.core.APPContext;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance per preferences class, created with the application context.
 */
public class PrefsHelper {
    private static final Map<Class<?>, Object> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static synchronized <T> T getPrefs(Class<T> cls) {
        Object prefs = cache.get(cls);
        if (prefs == null) {
            try {
                prefs = cls.getConstructor(Context.class).newInstance(APPContext.get());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            cache.put(cls, prefs);
        }
        return (T) prefs;
    }
}
