/*
 * Stand-in for the Tencent MTA analytics settings (com.tencent.stat.StatConfig), a service that
 * can't be had here: it only keeps the settings it is given.
 */
package com.tencent.stat;

public class StatConfig {
    static boolean autoExceptionCaught = true;
    static boolean debugEnable;
    static String installChannel;

    public static void setAutoExceptionCaught(boolean enable) {
        autoExceptionCaught = enable;
    }

    public static void setDebugEnable(boolean enable) {
        debugEnable = enable;
    }

    public static void setInstallChannel(String channel) {
        installChannel = channel;
    }
}
