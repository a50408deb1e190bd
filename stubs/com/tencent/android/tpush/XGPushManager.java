/*
 * Stand-in for XG push's (com.tencent.android.tpush) manager, a push service that can't be had
 * here: registration gives this device a token (a UUID kept by XGPushConfig) and, as the service
 * would, answers through the callback and a FEEDBACK broadcast to the app's XGPushBaseReceiver.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class XGPushManager {

    public static void registerPush(Context context, XGIOperateCallback callback) {
        String token = XGPushConfig.getToken(context);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            XGPushConfig.prefs(context).edit().putString("token", token).apply();
        }
        feedback(context, XGPushBaseReceiver.TYPE_REGISTER, token);
        if (callback != null) {
            callback.onSuccess(token, 0);
        }
    }

    public static void setTag(Context context, String tag) {
        Set<String> tags = new HashSet<>(XGPushConfig.prefs(context).getStringSet("tags", new HashSet<String>()));
        tags.add(tag);
        XGPushConfig.prefs(context).edit().putStringSet("tags", tags).apply();
        feedback(context, XGPushBaseReceiver.TYPE_SET_TAG, tag);
    }

    private static void feedback(Context context, int type, String data) {
        context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).setPackage(context.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_TYPE, type).putExtra(XGPushBaseReceiver.EXTRA_DATA, data));
    }
}
