/*
 * Typed accessors over the private SharedPreferences file "app_prefs", with one key per setting.
 * Each setter writes with apply, which updates memory at once and saves to disk in the background,
 * so a getter sees the new value immediately.
 */
package com.zalrevio.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App 持久化设置.
 */
public class AppPrefs {
    private final SharedPreferences sp;

    public AppPrefs(Context context) {
        sp = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public boolean isOpenSplash() {
        // This defaults to true, so the splash shows until it is turned off; the other boolean
        // settings default to false.
        return sp.getBoolean("openSplash", true);
    }

    public void setOpenSplash(boolean openSplash) {
        sp.edit().putBoolean("openSplash", openSplash).apply();
    }

    public String getAdsPath() {
        // Returns null when the key has never been stored.
        return sp.getString("adsPath", null);
    }

    public String getAdsConfig() {
        return sp.getString("adsConfig", null);
    }

    public boolean isX5Install() {
        return sp.getBoolean("x5Install", false);
    }

    public void setX5Install(boolean x5Install) {
        sp.edit().putBoolean("x5Install", x5Install).apply();
    }

    public boolean isUseX5Engine() {
        return sp.getBoolean("useX5Engine", false);
    }

    public void setUseX5Engine(boolean useX5Engine) {
        sp.edit().putBoolean("useX5Engine", useX5Engine).apply();
    }

    public void setOpenSentry(boolean openSentry) {
        sp.edit().putBoolean("openSentry", openSentry).apply();
    }

    public void setSentryInfo(boolean sentryInfo) {
        sp.edit().putBoolean("sentryInfo", sentryInfo).apply();
    }

    public void setBusinessID(String businessID) {
        sp.edit().putString("businessID", businessID).apply();
    }
}
