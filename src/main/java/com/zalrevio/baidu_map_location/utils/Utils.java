/*
 * Flattens a Baidu location into a JSONObject with latitude, longitude, the full address string
 * and a nested addressDetail object running from country down to street number.
 */
package com.zalrevio.baidu_map_location.utils;

import com.baidu.location.BDLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public static JSONObject convertBDLocation(final BDLocation bdLocation) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("latitude", bdLocation.getLatitude());
        json.put("longitude", bdLocation.getLongitude());
        json.put("address", bdLocation.getAddrStr());
        // Built with an instance initializer on an anonymous subclass; with the Android
        // JSONObject, a null part such as a missing street is dropped rather than stored.
        JSONObject addressDetail = new JSONObject() {
            {
                put("country", bdLocation.getCountry());
                put("province", bdLocation.getProvince());
                put("city", bdLocation.getCity());
                put("district", bdLocation.getDistrict());
                put("streetName", bdLocation.getStreet());
                put("streetNumber", bdLocation.getStreetNumber());
            }
        };
        json.put("addressDetail", addressDetail);
        return json;
    }
}
