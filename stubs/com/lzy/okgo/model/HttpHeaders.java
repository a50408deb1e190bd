/*
 * Stand-in for OkGo's HttpHeaders (com.lzy.okgo): the User-Agent that every request carries.
 */
package com.lzy.okgo.model;

public class HttpHeaders {
    private static String userAgent;

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    public static String getUserAgent() {
        return userAgent;
    }
}
