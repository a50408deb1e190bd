/*
 * Stand-in for the Baidu location client (com.baidu.location), a device service that can't be had
 * here: start() answers on the main thread from Android's LocationManager (the last GPS fix, when
 * openGps, else the network one) with address parts from Geocoder when it has them; no fix gives
 * TypeCriteriaException. With a scan span of 1000 ms or more it answers again until stop().
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers start() from Android's LocationManager rather than the Baidu service: this stub only
 * reads the last known fix, so it gives no fresh position and, when the device has no earlier fix,
 * TypeCriteriaException, unlike Baidu's client, which locates the device itself.
 */
public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable answer = new Runnable() {
        @Override
        public void run() {
            BDLocation location = locate();
            for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(location);
            }
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        handler.removeCallbacks(answer);
        handler.post(answer);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(answer);
    }

    private BDLocation locate() {
        BDLocation result = new BDLocation();
        result.locType = BDLocation.TypeCriteriaException;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        try {
            if (option.openGps) {
                fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (fix == null) {
                fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            return result;
        }
        if (fix == null) {
            return result;
        }
        result.locType = LocationManager.GPS_PROVIDER.equals(fix.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        result.latitude = fix.getLatitude();
        result.longitude = fix.getLongitude();
        // Address parts come from Android's Geocoder in this stub, not from Baidu's own address
        // lookup, so they can be missing where Baidu would give them.
        if (option.needAddress && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(result.latitude, result.longitude, 1);
                if (found != null && !found.isEmpty()) {
                    Address address = found.get(0);
                    result.addrStr = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
                    result.country = address.getCountryName();
                    result.province = address.getAdminArea();
                    result.city = address.getLocality();
                    result.district = address.getSubLocality();
                    result.street = address.getThoroughfare();
                    result.streetNumber = address.getSubThoroughfare();
                }
            } catch (Exception e) {
                // no address parts
            }
        }
        return result;
    }
}
