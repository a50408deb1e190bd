/*
 * Stand-in for Tray (net.grandcentrix.tray), a multi-process preference store: one module kept in
 * Android SharedPreferences, values stored as strings as Tray keeps them. Each call opens the file
 * with MODE_MULTI_PROCESS, so a value written by another process (the crash service) is read back.
 * Only the members this app calls; the version argument (Tray's migrations) is accepted and unused.
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

public class TrayPreferences {
    private final Context context;
    private final String name;

    public TrayPreferences(Context context, String module, int version) {
        this.context = context.getApplicationContext();
        this.name = "tray_" + module;
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences prefs() {
        return context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    public String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        String value = prefs().getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean put(String key, String value) {
        return prefs().edit().putString(key, value).commit();
    }

    public boolean put(String key, long value) {
        return put(key, String.valueOf(value));
    }

    public boolean remove(String key) {
        return prefs().edit().remove(key).commit();
    }
}
