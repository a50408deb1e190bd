/*
 * Small static helpers over Android system services and package data: debug flag, process name,
 * channel, version, network state and APK install. Two of them keep state in preferences: the X5
 * engine choice written to AppPrefs, and the last version that showed the guide.
 */
package com.zalrevio.core.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

import com.mcxiaoke.packer.helper.PackerNg;
import com.zalrevio.core.APPContext;
import com.tencent.smtt.sdk.QbSdk;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

import java.io.File;

/**
 * 系统信息与操作.
 */
public class SystemHelper {

    public static boolean isDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                // The current process is found by pid; when it is not listed, or the list is
                // unavailable, the package name is returned, which is the main process's default
                // name.
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }

    /**
     * Keeps in AppPrefs whether the TBS SDK has an X5 core on this device. Without one, or when
     * the page did not choose it (MX5Helper useX5Engine), the system WebView engine is used.
     */
    public static void autoSetWebViewEngine(CordovaPreferences preferences) {
        AppPrefs prefs = PrefsHelper.getPrefs(AppPrefs.class);
        boolean installed;
        try {
            installed = QbSdk.getTbsVersion(APPContext.get()) > 0;
        } catch (Throwable e) {
            installed = false;
        }
        prefs.setX5Install(installed);
        // Only the fallback is written; otherwise the webview preference stays as it is. This must
        // run before Cordova builds its engine, as CordovaWebActivity does before init.
        if (!installed || !prefs.isUseX5Engine()) {
            preferences.set("webview", SystemWebViewEngine.class.getName());
        }
    }

    /**
     * True once per version: the first start of each installed version may show the guide.
     */
    public static boolean canLaunchGuide(Context context) {
        SharedPreferences sp = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
        String version = getVersionName(context);
        // A null version never shows the guide; otherwise a stored "1.2" and an installed "1.3"
        // give true and store "1.3", so the next call gives false.
        if (version == null || version.equals(sp.getString("version", null))) {
            return false;
        }
        sp.edit().putString("version", version).apply();
        return true;
    }

    public static String getChannel(Context context) {
        String channel = PackerNg.getChannel(context);
        return StrUtils.isEmpty(channel) ? "default" : channel;
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public static void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the context may not be an activity; the read grant lets the
        // installer open the uri that FileManager makes for the file.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(FileManager.getUriForFile(context, file), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public static boolean isNetworkValid(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
