/*
 * Stand-in for the Baidu location SDK's options (com.baidu.location). The stand-in honours
 * openGps, scanSpan and isNeedAddress; the rest (Baidu coordinates, caches, POIs) have no
 * counterpart in Android's LocationManager and are only kept.
 */
package com.baidu.location;

public class LocationClientOption {
    /**
     * Only Hight_Accuracy exists in this stub, while the Baidu SDK's LocationMode also offers
     * Battery_Saving and Device_Sensors.
     */
    public enum LocationMode {Hight_Accuracy}

    LocationMode mode;
    String coorType;
    int scanSpan;
    boolean openGps, locationNotify, ignoreKillProcess, ignoreCacheException, enableSimulateGps;
    boolean needAddress, needLocationDescribe, needPoiList;
    int wifiCacheTimeOut;

    public void setLocationMode(LocationMode mode) {
        this.mode = mode;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setLocationNotify(boolean notify) {
        this.locationNotify = notify;
    }

    public void setIgnoreKillProcess(boolean ignore) {
        this.ignoreKillProcess = ignore;
    }

    public void SetIgnoreCacheException(boolean ignore) {
        this.ignoreCacheException = ignore;
    }

    public void setWifiCacheTimeOut(int timeOut) {
        this.wifiCacheTimeOut = timeOut;
    }

    public void setEnableSimulateGps(boolean enable) {
        this.enableSimulateGps = enable;
    }

    public void setIsNeedAddress(boolean need) {
        this.needAddress = need;
    }

    public void setIsNeedLocationDescribe(boolean need) {
        this.needLocationDescribe = need;
    }

    public void setIsNeedLocationPoiList(boolean need) {
        this.needPoiList = need;
    }
}
