/*
 * Answers a numeric permission query from JavaScript. args[0] selects an Android permission, and
 * args[1] may carry openRequest. Without openRequest the callback gets the current grant state;
 * with it, the user is asked and the callback gets true or false. Ids 8 and 10 instead report
 * whether the GPS provider and Bluetooth are enabled. Unmapped ids, such as 7, 9 or a missing
 * value, get an error.
 */
package com.zalrevio.plugin.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.core.utils.StrUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionChecker {

    public static void execute(BaseCordovaPlugin plugin, JSONArray args, final CallbackWrapper callback) {

        // A missing id defaults to -1, which matches no case and ends in the error branch.
        int permissionTypeId = args.optInt(0, -1);
        JSONObject option = args.optJSONObject(1);
        boolean openRequest = false;
        if (option != null) {
            openRequest = option.optBoolean("openRequest", false);
        }

        String permissionType = null;
        switch (permissionTypeId) {
            case 1:
                permissionType = Manifest.permission.CAMERA;
                break;
            case 2:
                permissionType = Manifest.permission.CALL_PHONE;
                break;
            case 3:
                permissionType = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            case 4:
                permissionType = Manifest.permission.ACCESS_FINE_LOCATION;
                break;
            case 5:
                permissionType = Manifest.permission.READ_PHONE_STATE;
                break;
            case 6:
                permissionType = Manifest.permission.READ_CONTACTS;
                break;
            case 8:
                // If there is no location manager, break leaves permissionType null, and the
                // caller gets the error message instead of a boolean.
                LocationManager locationManager = (LocationManager) plugin.cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    callback.success(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
                    return;
                }
                break;
            case 10:
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // A device with no Bluetooth adapter reports false rather than an error.
                callback.success(bluetoothAdapter != null && bluetoothAdapter.isEnabled());
                return;
            case 11:
                permissionType = Manifest.permission.RECORD_AUDIO;
                break;
        }
        if (StrUtils.isEmpty(permissionType)) {
            callback.error("请传入正确的检查权限项");
        } else {
            if (openRequest) {
                // Denial and cancellation both report false, so the caller cannot tell them apart.
                plugin.requestPermission(new PermissionRequester.Callback() {
                    @Override
                    public void granted() {
                        callback.success(true);
                    }

                    @Override
                    public void denied(String[] permissions) {
                        callback.success(false);
                    }

                    @Override
                    public void cancel(String[] permissions) {
                        callback.success(false);
                    }
                }, permissionType);
            } else {
                // Only reads the current grant state; no dialog is shown.
                callback.success(plugin.cordova.hasPermission(permissionType));
            }
        }
    }

}
