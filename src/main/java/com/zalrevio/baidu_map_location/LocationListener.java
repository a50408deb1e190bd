package com.zalrevio.baidu_map_location;

import org.json.JSONObject;

/**
 * LocationHelper 的回调: one location as JSON (Utils.convertBDLocation), or the raw Baidu
 * location type and a message when there is no fix.
 */
public interface LocationListener {
    void onReceiveLocation(JSONObject location);

    void onError(int type, String msg);
}
