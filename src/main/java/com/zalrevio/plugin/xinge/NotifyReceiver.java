/*
 * Receives callbacks from the XGPush SDK. Every callback only logs except onTextMessage, which
 * turns a pass-through JSON message into an event and then into either a system notification or a
 * vibrate-and-sound alert.
 */
package com.zalrevio.plugin.xinge;

import android.content.Context;
import android.net.Uri;

import com.zalrevio.core.utils.NotificationController;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.Locale;

import org.json.JSONObject;

import timber.log.Timber;

public class NotifyReceiver extends XGPushBaseReceiver {

    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult xgPushRegisterResult) {
        Timber.d("onRegisterResult");
    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        Timber.d("onUnregisterResult");
    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        Timber.d("onSetTagResult");
    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        Timber.d("onDeleteTagResult");
    }

    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult notifyClickedResult) {
        Timber.d("onNotificationClickedResult");
    }

    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult notifyShowedResult) {
        Timber.d("onNotificationShowedResult：%s", notifyShowedResult.toString());
    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage xgPushTextMessage) {
        Timber.d("onTextMessage：%s", xgPushTextMessage.toString());

        String content = xgPushTextMessage.getContent();
        try {
            // RECEIVED is posted with the raw text before parsing, so subscribers see a malformed
            // payload as RECEIVED followed by ERROR.
            NotifyEvent.post(NotifyEvent.Type.RECEIVED, content);

            JSONObject json = new JSONObject(content);
            // "isShow" is only read while the app is in the foreground
            if (!NotificationController.isForeground(context) || json.getBoolean("isShow")) {
                // The whole raw payload is URI-encoded into the body query parameter, so the
                // intent built from this URI carries the original message.
                String intentUri = String.format(Locale.getDefault(), "mic_scheme://%s/push?body=%s#Intent;launchFlags=0x24000000;end",
                        context.getPackageName(), Uri.encode(content));

                String title = json.getString("title");
                String body = json.getString("content");
                // The id is derived from the body text, so two messages with identical content get
                // the same id.
                int notifyId = body.hashCode();
                NotificationController.send(context, intentUri, notifyId, body, title, body);
            } else {
                NotificationController.playVibrator(context);
                NotificationController.playSystemVoice(context);
            }
        } catch (Exception e) {
            // Catches JSON failures such as a payload that doesn't parse or lacks a title or
            // content key, and reports only the exception message.
            NotifyEvent.post(NotifyEvent.Type.ERROR, e.getMessage());
        }
    }
}
