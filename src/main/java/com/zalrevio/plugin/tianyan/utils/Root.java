/*
 * DeviceInfoUtils.isRoot runs when the Root class initialises. Every later read of ON reuses that
 * value.
 */
package com.zalrevio.plugin.tianyan.utils;

import com.zalrevio.plugin.mutils.DeviceInfoUtils;

/**
 * 设备是否 root：进程内只检测一次
 */
public class Root {
    public static final boolean ON = DeviceInfoUtils.isRoot();
}
