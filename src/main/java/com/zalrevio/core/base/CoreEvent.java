package com.zalrevio.core.base;

import org.greenrobot.eventbus.EventBus;

/**
 * 核心事件, posted on the default EventBus; MicCore hands every one to the page.
 */
public class CoreEvent {
    public final int code;
    public final Object[] args;

    public CoreEvent(int code, Object... args) {
        this.code = code;
        this.args = args;
    }

    public static void post(int code, Object... args) {
        EventBus.getDefault().post(new CoreEvent(code, args));
    }
}
