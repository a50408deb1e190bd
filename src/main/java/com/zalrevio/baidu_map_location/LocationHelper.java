/*
 * Wraps the Baidu location client to fetch one position and pass it to a LocationListener, either
 * as JSON or as an error code. The constructor sets the options and registers the callback once.
 * start stores the listener and starts the client, and the callback stops the client after its
 * first result, so each start call yields a single report. The listener field is shared by start
 * and the callback, and a later start replaces it.
 */
package com.zalrevio.baidu_map_location;

import android.content.Context;
import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.zalrevio.baidu_map_location.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelper {
    private LocationClient client;

    public LocationHelper(Context context) {
        LocationClientOption options = new LocationClientOption();
        //定位需要的数据
        options.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // Coordinates are requested in the bd09ll system, so the latitude and longitude passed on
        // are in that system.
        options.setCoorType("bd09ll");
        options.setScanSpan(1500);
        options.setOpenGps(true);
        options.setLocationNotify(true);
        options.setIgnoreKillProcess(true);
        options.SetIgnoreCacheException(true);
        options.setWifiCacheTimeOut(5 * 60 * 1000);
        options.setEnableSimulateGps(false);
        options.setIsNeedAddress(true);
        options.setIsNeedLocationDescribe(true);
        options.setIsNeedLocationPoiList(true);
        client = new LocationClient(context.getApplicationContext());
        client.setLocOption(options);
        client.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // Only GPS, network and offline fixes count as success; every other type code goes
                // to onError with the raw code.
                switch (bdLocation.getLocType()) {
                    case BDLocation.TypeGpsLocation: // gps 定位
                    case BDLocation.TypeNetWorkLocation: // 网络
                    case BDLocation.TypeOffLineLocation: // 离线
                        if (listener != null) {
                            try {
                                JSONObject json = Utils.convertBDLocation(bdLocation);
                                listener.onReceiveLocation(json);
                            } catch (JSONException e) {
                                // A conversion failure is only logged, so the listener receives
                                // neither a location nor an error.
                                Log.e("LocationHelper", e.getMessage());
                            }
                        }
                        break;
                    default:
                        if (listener != null) {
                            listener.onError(bdLocation.getLocType(),
                                    "定位失败，具体信息请参考百度地图相关错误码");
                        }
                }
                // Stopping after any result, good or bad, keeps the 1500 ms scan span from
                // producing repeated callbacks.
                client.stop();
            }
        });
    }

    private LocationListener listener;

    public void start(LocationListener listener) {
        this.listener = listener;
        client.start();
    }

    public void stop() {
        if (client != null) {
            client.stop();
        }
    }


}
