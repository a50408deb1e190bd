/*
 * Stand-in for XG push's (com.tencent.android.tpush) settings, a push service that can't be had
 * here: it keeps what it is given in SharedPreferences "tpush", where registerPush keeps the token.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

public class XGPushConfig {
    static boolean huaweiDebug;

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("tpush", Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.apply();
    }

    /** This device's token once registerPush has succeeded, else null. */
    public static String getToken(Context context) {
        return prefs(context).getString("token", null);
    }

    public static void enableOtherPush(Context context, boolean enable) {
        put(context, "otherPush", enable);
    }

    public static void setHuaweiDebug(boolean debug) {
        huaweiDebug = debug;
    }

    public static void setMzPushAppId(Context context, String id) {
        put(context, "mzAppId", id);
    }

    public static void setMzPushAppKey(Context context, String key) {
        put(context, "mzAppKey", key);
    }

    public static void setMiPushAppId(Context context, String id) {
        put(context, "miAppId", id);
    }

    public static void setMiPushAppKey(Context context, String key) {
        put(context, "miAppKey", key);
    }

    public static void enableDebug(Context context, boolean debug) {
        put(context, "debug", debug);
    }
}
