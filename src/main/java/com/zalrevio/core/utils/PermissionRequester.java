/*
 * Checks the permissions a plugin needs and, for those it lacks, asks through Cordova. The
 * callback waits under the request code until the plugin passes the answer to onResult, which
 * removes it and calls granted, denied or cancel once.
 */
package com.zalrevio.core.utils;

import android.content.pm.PackageManager;
import android.util.SparseArray;

import org.apache.cordova.CordovaPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限请求: runs granted() at once when every permission is held, else asks through Cordova and
 * answers from the plugin's onRequestPermissionResult.
 */
public class PermissionRequester {
    /**
     * Callbacks waiting for an answer, by request code; a second request with the same code
     * replaces the first callback, which then hears nothing.
     */
    private static final SparseArray<Callback> pending = new SparseArray<>();

    public abstract static class Callback {
        public abstract void granted();

        public void denied(String[] permissions) {
        }

        public void cancel(String[] permissions) {
        }
    }

    public static void request(CordovaPlugin plugin, int requestCode, Callback callback, String... permissions) {
        // Only missing permissions are asked for: asking for CAMERA and RECORD_AUDIO with CAMERA
        // already held requests RECORD_AUDIO alone.
        List<String> lack = new ArrayList<>();
        for (String permission : permissions) {
            if (!plugin.cordova.hasPermission(permission)) {
                lack.add(permission);
            }
        }
        if (lack.isEmpty()) {
            callback.granted();
            return;
        }
        pending.put(requestCode, callback);
        plugin.cordova.requestPermissions(plugin, requestCode, lack.toArray(new String[0]));
    }

    public static void onResult(CordovaPlugin plugin, int requestCode, String[] permissions, int[] grantResults) {
        Callback callback = pending.get(requestCode);
        if (callback == null) {
            return;
        }
        pending.remove(requestCode);
        // An empty result, as when the request is interrupted, counts as cancel, not as a denial.
        if (grantResults == null || grantResults.length == 0) {
            callback.cancel(permissions);
            return;
        }
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            callback.granted();
        } else {
            callback.denied(denied.toArray(new String[0]));
        }
    }
}
