/*
 * Stand-in for XG push's (com.tencent.android.tpush) text message, read from the PUSH_MESSAGE
 * broadcast by XGPushBaseReceiver.
 */
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushTextMessage {
    private final String title, content, customContent;

    XGPushTextMessage(Intent intent) {
        title = intent.getStringExtra(XGPushBaseReceiver.EXTRA_TITLE);
        content = intent.getStringExtra(XGPushBaseReceiver.EXTRA_CONTENT);
        customContent = intent.getStringExtra(XGPushBaseReceiver.EXTRA_CUSTOM);
    }

    /**
     * Only content has a getter here; XG's text message also offers getTitle and getCustomContent.
     */
    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "XGPushTextMessage [title=" + title + ", content=" + content + ", customContent=" + customContent + "]";
    }
}
