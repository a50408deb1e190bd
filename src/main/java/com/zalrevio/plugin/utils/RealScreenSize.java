/*
 * Holds the display's full pixel size in one shared Point. It reads 0 by 0 until init runs, and
 * each init overwrites it.
 */
package com.zalrevio.plugin.utils;

import android.app.Activity;
import android.graphics.Point;

/**
 * 屏幕真实分辨率, system bars included.
 */
public class RealScreenSize {
    public static final Point region = new Point();

    public static void init(Activity activity) {
        activity.getWindowManager().getDefaultDisplay().getRealSize(region);
    }
}
