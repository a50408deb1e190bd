/*
 * Checks two plugins hosted by DaemonActivity. MTAPlugin is expected to pass tracking calls on to
 * StatService, and AppAvailabilityPlugin checks for and launches other apps. Each test starts its
 * own host and looks up the plugin by name. Effects are then read from StatService's recorded
 * events or from Robolectric's shadows of the package manager and of started activities.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.tencent.stat.StatService;
import com.zalrevio.AppHost;
import com.zalrevio.core.activity.DaemonActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MtaAppAvailabilityTest {

    @Test
    public void trackCallsReachStatService() throws Exception {
        DaemonActivity daemon = AppHost.start().get();
        MTAPlugin mta = AppHost.plugin(daemon, "MTAPlugin");
        // Once the host has started, StatService is expected to hold exactly this app key.
        assertEquals("mta_key_placeholder", StatService.appKey());

        AppHost.call(mta, "trackCustomKeyValueEvent", "buy", new JSONObject().put("sku", "a1"));
        // Only the newest recorded event comes from this call, so the test reads the last entry.
        StatService.Event event = StatService.events().get(StatService.events().size() - 1);
        assertEquals("trackCustomKVEvent", event.kind);
        assertEquals("buy", event.name);
        // The JSON object's key-value pairs arrive as a java.util.Properties.
        assertEquals("a1", ((java.util.Properties) event.params).getProperty("sku"));

        // This capitalised action name is expected to be unhandled.
        assertFalse(AppHost.call(mta, "TrackCustomEvent", "buy").handled);
    }

    @Test
    public void checkByPackageName() throws Exception {
        DaemonActivity daemon = AppHost.start().get();
        AppAvailabilityPlugin apps = AppHost.plugin(daemon, "AppAvailabilityPlugin");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        // Installing into the shadow package manager makes the package visible to check.
        shadowOf(daemon.getPackageManager()).installPackage(info);

        assertEquals("1", AppHost.call(apps, "check", "com.example.other").message());
        assertEquals("0", AppHost.call(apps, "check", "com.example.absent").message());
        // A scheme URI that no installed app handles also gives 0.
        assertEquals("0", AppHost.call(apps, "check", "absent-scheme://open").message());
        AppHost.Page empty = AppHost.call(apps, "check", "");
        assertFalse(empty.ok());
        assertEquals("params must not be empty", empty.message());
    }

    @Test
    public void openAppByScheme() throws Exception {
        DaemonActivity daemon = AppHost.start().get();
        AppAvailabilityPlugin apps = AppHost.plugin(daemon, "AppAvailabilityPlugin");
        // Clearing earlier starts makes the next getNextStartedActivity return the intent that
        // openApp fires.
        shadowOf(daemon).clearNextStartedActivities();
        assertTrue(AppHost.call(apps, "openApp", "other://open?id=7").ok());
        Intent started = shadowOf(daemon).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("other://open?id=7"), started.getData());

        // A JSON argument with pkgName launches that package and carries token along as an intent
        // extra.
        assertTrue(AppHost.call(apps, "openApp", new JSONObject().put("pkgName", daemon.getPackageName()).put("token", "t1")).ok());
        assertEquals("t1", shadowOf(daemon).getNextStartedActivity().getStringExtra("token"));

        AppHost.Page noName = AppHost.call(apps, "openApp", new JSONObject().put("atyName", "a.B"));
        // atyName alone is refused, because pkgName is required.
        assertEquals("pkgName must not be empty", noName.message());
    }
}
