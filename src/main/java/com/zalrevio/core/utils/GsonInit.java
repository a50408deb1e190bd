/*
 * One shared Gson instance, which is thread-safe, does every conversion in both directions.
 */
package com.zalrevio.core.utils;

import com.google.gson.Gson;

public class GsonInit {
    private static final Gson gson = new Gson();

    public static <T> T fromJson(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    public static String toJson(Object src) {
        return gson.toJson(src);
    }
}
