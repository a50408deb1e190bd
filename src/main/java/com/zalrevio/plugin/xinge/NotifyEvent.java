/*
 * Carries a push outcome (its type plus the related text) to subscribers by posting a new instance
 * on the default EventBus.
 */
package com.zalrevio.plugin.xinge;

import org.greenrobot.eventbus.EventBus;

public class NotifyEvent {
    public enum Type {
        SILENCED, RECEIVED, ERROR
    }

    public Type type;
    public String content;

    public static void post(Type type, String content) {
        NotifyEvent event = new NotifyEvent();
        event.type = type;
        event.content = content;
        EventBus.getDefault().post(event);
    }
}
