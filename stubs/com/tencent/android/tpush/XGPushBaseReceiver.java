/*
 * Stand-in for XG push's (com.tencent.android.tpush) receiver base, a push service that can't be
 * had here: it turns the broadcasts the service would send into its callbacks. PUSH_MESSAGE
 * (extras title, content, custom_content) gives onTextMessage; FEEDBACK (extras type, errorCode,
 * data = token or tag, title, content) gives the result callback its type names.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    public static final String EXTRA_TYPE = "type", EXTRA_ERROR = "errorCode", EXTRA_DATA = "data";
    public static final String EXTRA_TITLE = "title", EXTRA_CONTENT = "content", EXTRA_CUSTOM = "custom_content";
    public static final int TYPE_REGISTER = 1, TYPE_UNREGISTER = 2, TYPE_SET_TAG = 3, TYPE_DELETE_TAG = 4,
            TYPE_CLICKED = 5, TYPE_SHOWED = 6;

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (ACTION_MESSAGE.equals(intent.getAction())) {
            onTextMessage(context, new XGPushTextMessage(intent));
            return;
        }
        if (!ACTION_FEEDBACK.equals(intent.getAction())) {
            return;
        }
        int code = intent.getIntExtra(EXTRA_ERROR, 0);
        String data = intent.getStringExtra(EXTRA_DATA);
        switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
            case TYPE_REGISTER:
                // Here the result holds only the data extra as its token; XG's register result
                // also gives the access ID, account and device ID.
                onRegisterResult(context, code, new XGPushRegisterResult(data));
                break;
            case TYPE_UNREGISTER:
                onUnregisterResult(context, code);
                break;
            case TYPE_SET_TAG:
                onSetTagResult(context, code, data);
                break;
            case TYPE_DELETE_TAG:
                onDeleteTagResult(context, code, data);
                break;
            case TYPE_CLICKED:
                // The clicked result here holds only title and content, while XG's also gives the
                // message ID, activity name, custom content and action type.
                onNotifactionClickedResult(context, new XGPushClickedResult(intent));
                break;
            case TYPE_SHOWED:
                onNotifactionShowedResult(context, new XGPushShowedResult(intent));
                break;
            default:
                break;
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);
}
