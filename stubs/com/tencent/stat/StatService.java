/*
 * Stand-in for the Tencent MTA analytics service (com.tencent.stat.StatService), a service that
 * can't be had here: start keeps the app key and every track call is kept as an Event, in order;
 * nothing is sent anywhere.
 */
package com.tencent.stat;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class StatService {
    private static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
    private static String appKey;

    /** One track call: its kind (the method name), event or page name, and its args or properties. */
    public static class Event {
        public final String kind;
        public final String name;
        public final Object params;

        Event(String kind, String name, Object params) {
            this.kind = kind;
            this.name = name;
            this.params = params;
        }
    }

    public static boolean startStatService(Context context, String key, String sdkVersion) throws MtaSDkException {
        if (key == null || key.trim().isEmpty()) {
            throw new MtaSDkException("empty app key");
        }
        appKey = key;
        return true;
    }

    public static String appKey() {
        return appKey;
    }

    public static List<Event> events() {
        return events;
    }

    private static void keep(String kind, String name, Object params) {
        events.add(new Event(kind, name, params));
    }

    public static void trackBeginPage(Context context, String page) {
        keep("trackBeginPage", page, null);
    }

    public static void trackEndPage(Context context, String page) {
        keep("trackEndPage", page, null);
    }

    public static void trackCustomKVEvent(Context context, String event, Properties properties) {
        keep("trackCustomKVEvent", event, properties);
    }

    public static void trackCustomBeginKVEvent(Context context, String event, Properties properties) {
        keep("trackCustomBeginKVEvent", event, properties);
    }

    public static void trackCustomEndKVEvent(Context context, String event, Properties properties) {
        keep("trackCustomEndKVEvent", event, properties);
    }

    public static void trackCustomEvent(Context context, String event, String... args) {
        keep("trackCustomEvent", event, Arrays.asList(args));
    }

    public static void trackCustomBeginEvent(Context context, String event, String... args) {
        keep("trackCustomBeginEvent", event, Arrays.asList(args));
    }

    public static void trackCustomEndEvent(Context context, String event, String... args) {
        keep("trackCustomEndEvent", event, Arrays.asList(args));
    }
}
