package com.zalrevio.library_cordova_webview.bean;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

/**
 * Posted when a web window is closed from inside (hide); carries hide's params to the page
 * that subscribed.
 */
public class WebCloseEvent {
    private final Object params;

    public WebCloseEvent(Object params) {
        this.params = params;
    }

    public static void post(JSONArray params) {
        EventBus.getDefault().post(new WebCloseEvent(params));
    }

    public Object getParams() {
        return params;
    }
}
