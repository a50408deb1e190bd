/*
 * Robolectric tests for XinGePushPlugin driven through Tencent's XG push SDK classes. A push is
 * simulated by broadcasting the SDK's message action to this app. Each event then reaches the page
 * from addEventListener as JSON with a code and a msg. As the asserts show, code 1 marks a
 * received message, 2 a tapped notification or launch link, and 4 follows content that is not
 * JSON. The tests also check the notification and its tap intent, vibration without a notification
 * while in the foreground, the device token from getBindInfo, the badge calls and the auto-start
 * settings screen.
 */
package com.zalrevio.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushConfig;
import com.zalrevio.AppHost;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.plugin.XinGePushPlugin;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class XinGePushTest {
    /**
     * This application sends the broadcasts and supplies the notification, activity and vibrator
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setPackage keeps the broadcast inside this app, and AppHost.idle lets the receiver and the
     * plugin's callbacks run before the caller asserts.
     */
    private void push(String content) {
        app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_MESSAGE).setPackage(app.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_CONTENT, content));
        AppHost.idle();
    }

    /**
     * Parses the message of the page's result at that index, counting from 0 in the order the
     * results were posted.
     */
    private static JSONObject event(AppHost.Page page, int index) throws Exception {
        return new JSONObject(page.results.get(index).getMessage());
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void messageBecomesEventAndNotificationWhoseTapReachesThePage() throws Exception {
        ActivityController<DaemonActivity> controller = AppHost.start();
        XinGePushPlugin plugin = AppHost.plugin(controller.get(), "XinGePushPlugin");
        AppHost.Page page = AppHost.call(plugin, "addEventListener");

        String content = "{\"title\":\"T\",\"content\":\"a & b\",\"isShow\":true}";
        push(content);
        assertEquals(1, page.count());
        assertEquals(1, event(page, 0).getInt("code"));
        assertEquals(content, event(page, 0).getString("msg"));
        // keepCallback stays set so later events can still reach the same listener.
        assertTrue(page.last().getKeepCallback());
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("T", shown.extras.getString(Notification.EXTRA_TITLE));

        // getSavedIntent returns the intent wrapped in the notification's PendingIntent, which is
        // what a tap would launch.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // The query is cleared before comparing because it carries the message, so only the
        // scheme, host and path are fixed.
        assertEquals(Uri.parse("mic_scheme://" + app.getPackageName() + "/push"), tap.getData().buildUpon().clearQuery().build());
        // 0x24000000 equals FLAG_ACTIVITY_SINGLE_TOP | FLAG_ACTIVITY_CLEAR_TOP, which is why the
        // tap is delivered below as a new intent to the running activity.
        assertEquals(0x24000000, tap.getFlags());
        // Delivering the tap to the existing DaemonActivity produces a second event with code 2
        // and the same content.
        controller.newIntent(tap);
        AppHost.idle();
        assertEquals(2, event(page, 1).getInt("code"));
        assertEquals(content, event(page, 1).getString("msg"));

        // Clearing the badge also removes the notification posted above.
        assertTrue(AppHost.call(plugin, "clearPushBadgeNumber").ok());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void badContentPostsErrorAndForegroundOnlyRings() throws Exception {
        XinGePushPlugin plugin = AppHost.plugin(AppHost.start().get(), "XinGePushPlugin");
        AppHost.Page page = AppHost.call(plugin, "addEventListener");
        // Content that is not JSON posts two results: first the code 1 event, then an error result
        // whose message has code 4.
        push("not json");
        assertEquals(2, page.count());
        assertEquals(1, event(page, 0).getInt("code"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), page.last().getStatus());
        assertEquals(4, event(page, 1).getInt("code"));

        // Reports this app's process as foreground, so a message with isShow false only makes the
        // device vibrate and posts no notification.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
        push("{\"title\":\"T\",\"content\":\"c\",\"isShow\":false}");
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void startRegistersTokenForGetBindInfoAndLaunchLinkWaitsForListener() throws Exception {
        DaemonActivity daemon = AppHost.start().get();
        XinGePushPlugin plugin = AppHost.plugin(daemon, "XinGePushPlugin");
        final AppHost.Page bind = AppHost.call(plugin, "getBindInfo");
        // getBindInfo answers asynchronously, so the test polls for up to 5000 ms.
        AppHost.await(5000, () -> bind.count() > 0);
        String token = new JSONObject(bind.message()).getString("deviceToken");
        // The token handed to the page is the one XGPushConfig holds, and it must not be empty.
        assertEquals(XGPushConfig.getToken(app), token);
        assertFalse(token.isEmpty());

        // An intent launched from a link with a body parameter makes addEventListener answer at
        // once with that body as msg and code 2.
        daemon.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mic_scheme://x/push?body=hi")));
        AppHost.Page page = AppHost.call(plugin, "addEventListener");
        assertEquals("hi", event(page, 0).getString("msg"));
        assertEquals(2, event(page, 0).getInt("code"));

        daemon.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mic_scheme://x/push?other=1")));
        // A link to the same scheme without a body parameter makes the call fail.
        assertFalse(AppHost.call(plugin, "addEventListener").ok());

        // setPushBadgeNumber answers with a failed page.
        assertFalse(AppHost.call(plugin, "setPushBadgeNumber", 3).ok());
        // autoStartManager opens the system's application details screen for this package.
        AppHost.call(plugin, "autoStartManager");
        Intent settings = shadowOf(daemon).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }
}
