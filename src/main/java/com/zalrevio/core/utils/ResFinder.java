/*
 * Looks up resource ids by type and name in the app's own package through Resources.getIdentifier,
 * which yields 0 when nothing matches; the helpers fix the type for layouts, drawables, mipmaps,
 * strings and view ids.
 */
package com.zalrevio.core.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * 按名称查找资源, so library code does not need the app's R. 0 means absent.
 */
public class ResFinder {

    public static int resId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int layoutId(Context context, String name) {
        return resId(context, "layout", name);
    }

    public static int drawableId(Context context, String name) {
        return resId(context, "drawable", name);
    }

    public static int mipmapId(Context context, String name) {
        return resId(context, "mipmap", name);
    }

    public static String string(Context context, String name) {
        int id = resId(context, "string", name);
        // A missing string gives an empty string rather than an exception.
        return id == 0 ? "" : context.getString(id);
    }

    public static View findViewById(Activity activity, String name) {
        return activity.findViewById(resId(activity, "id", name));
    }

    public static int generateViewId() {
        // Ids from here do not clash with those aapt makes at build time.
        return View.generateViewId();
    }
}
