/*
 * Stand-in for XG push's (com.tencent.android.tpush) notification clicked result, read from the
 * FEEDBACK broadcast by XGPushBaseReceiver.
 */
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushClickedResult {
    private final String title, content;

    XGPushClickedResult(Intent intent) {
        title = intent.getStringExtra(XGPushBaseReceiver.EXTRA_TITLE);
        content = intent.getStringExtra(XGPushBaseReceiver.EXTRA_CONTENT);
    }

    @Override
    public String toString() {
        return "XGPushClickedResult [title=" + title + ", content=" + content + "]";
    }
}
