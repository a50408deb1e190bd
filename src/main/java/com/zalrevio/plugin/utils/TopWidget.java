/*
 * Keeps at most one TopWidget per activity in a weak map and registers each one on EventBus. A
 * single posted Params therefore reaches the widget of every attached activity. The bar is built
 * on the first show and added at the top of the activity's content frame, and later shows only
 * change its text. attach ignores null and activities that are already attached. EventBus keeps a
 * registered widget, and through it the activity, until detach unregisters it.
 */
package com.zalrevio.plugin.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 顶部状态栏提示: a text bar at the top of the activity's content. UtilsPlugin attaches one per
 * activity; it shows (text) or removes the bar when UtilsPlugin posts Params on EventBus.
 */
public class TopWidget {
    public static final String TAG = "TopWidget";
    /**
     * Weak keys let an activity's entry go once nothing else refers to it. Every access goes
     * through the synchronized static methods.
     */
    private static final Map<Activity, TopWidget> widgets = new WeakHashMap<>();
    private final Activity activity;
    private TextView bar;

    private TopWidget(Activity activity) {
        this.activity = activity;
    }

    public static synchronized void attach(Activity activity) {
        // The containsKey check stops a second registration of the same activity on EventBus.
        if (activity == null || widgets.containsKey(activity)) return;
        TopWidget widget = new TopWidget(activity);
        widgets.put(activity, widget);
        EventBus.getDefault().register(widget);
    }

    public static synchronized void detach(Activity activity) {
        TopWidget widget = widgets.remove(activity);
        if (widget != null) EventBus.getDefault().unregister(widget);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onParams(Params params) {
        if (!params.show) {
            // A hide removes the bar from its parent and drops it, so the next show builds and
            // adds a new one.
            if (bar != null && bar.getParent() != null) ((ViewGroup) bar.getParent()).removeView(bar);
            bar = null;
            return;
        }
        if (bar == null) {
            bar = new TextView(activity);
            bar.setTag(TAG);
            bar.setGravity(Gravity.CENTER);
            // The padding is in raw pixels, not dp, so the bar looks thinner on dense screens.
            bar.setPadding(16, 8, 16, 8);
            bar.setTextColor(Color.WHITE);
            bar.setBackgroundColor(0xCC000000);
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        bar.setText(params.text);
    }

    public static class Params {
        public String text;
        public boolean show;
    }
}
