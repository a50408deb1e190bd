/*
 * Stand-in for XG push's third-party channel helper (com.tencent.android.otherPush), part of a
 * push service that can't be had here: it only keeps the base context it is given.
 */
package com.tencent.android.otherPush;

import android.content.Context;

public class StubAppUtils {
    private static Context base;

    public static void attachBaseContext(Context context) {
        base = context;
    }
}
