/*
 * Stand-in for the Sentry Raven crash reporting client (com.getsentry.raven.android), a service
 * that can't be had here: init only remembers the context; nothing is sent.
 */
package com.getsentry.raven.android;

import android.content.Context;

public class Raven {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
