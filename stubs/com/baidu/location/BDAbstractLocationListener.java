/*
 * Stand-in for the Baidu location SDK's listener (com.baidu.location), a device service that
 * can't be had here: LocationClient calls it with each BDLocation.
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
