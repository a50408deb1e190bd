/*
 * Stand-in for XG push's (com.tencent.android.tpush) notification showed result, read from the
 * FEEDBACK broadcast by XGPushBaseReceiver.
 */
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushShowedResult {
    private final String title, content;

    XGPushShowedResult(Intent intent) {
        title = intent.getStringExtra(XGPushBaseReceiver.EXTRA_TITLE);
        content = intent.getStringExtra(XGPushBaseReceiver.EXTRA_CONTENT);
    }

    @Override
    public String toString() {
        return "XGPushShowedResult [title=" + title + ", content=" + content + "]";
    }
}
