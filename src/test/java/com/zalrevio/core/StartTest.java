/*
 * End-to-end Robolectric checks of the app's launch path. Each test boots through AppHost.start
 * and then looks at one part: init run from config, the splash and permission sequence, MicCore
 * event forwarding and its stored setting, and how the web view's request interceptor splits app
 * files from bundled assets. State left by one start, such as preferences, is read back by a
 * second start within the same test.
 */
package com.zalrevio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.zalrevio.AppHost;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.activity.SplashActivity;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.plugin.MicCore;
import com.zalrevio.plugin.tianyan.utils.CrashCaptor;
import com.tencent.android.tpush.XGPushConfig;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensDaemonWithConfigPlugins() throws Exception {
        DaemonActivity daemon = AppHost.start().get();
        // app_init_items: tianyan installed its crash handler, xinge registered this device
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(CrashCaptor.class.getName()));
        // The push token appears only after asynchronous registration, so it is polled for up to 5
        // s rather than asserted at once.
        AppHost.await(5000, () -> XGPushConfig.getToken(daemon) != null);
        assertTrue(AppHost.plugin(daemon, "MicCore") instanceof MicCore);
        assertEquals("https://localhost/index.html", AppHost.appView(daemon).getUrl());
    }

    @Test
    public void splashClosesOnPageFinishedThenPermissionsAreAsked() throws Exception {
        DaemonActivity daemon = AppHost.start().get();
        // DaemonActivity starts the splash for a result. The same intent builds the splash here
        // and is answered later through receiveResult.
        ShadowActivity.IntentForResult splashIntent = shadowOf(daemon).getNextStartedActivityForResult();
        assertEquals(SplashActivity.class.getName(), splashIntent.intent.getComponent().getClassName());
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent.intent).setup().get();

        // Stands in for the web view's page-finished message. The splash then finishes with
        // RESULT_OK, which is awaited because it may happen asynchronously.
        daemon.onMessage("onPageFinished", "https://localhost/index.html");
        AppHost.idle();
        AppHost.await(5000, () -> splash.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());

        // Feeding the splash result back is what leads to the permission request with code 10501.
        shadowOf(daemon).receiveResult(splashIntent.intent, Activity.RESULT_OK, null);
        AppHost.idle();
        assertEquals(10501, shadowOf(daemon).getLastRequestedPermission().requestCode);

        // connect runs first, so the permission outcome has an open page callback to go to.
        AppHost.Page page = AppHost.call(AppHost.plugin(daemon, "MicCore"), "connect");
        // A denied READ_PHONE_STATE reaches the page as an event array whose first item is 1200.
        daemon.onRequestPermissionsResult(10501, new String[]{"android.permission.READ_PHONE_STATE"},
                new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.idle();
        assertEquals(1200, new JSONArray(page.message()).getInt(0));
    }

    @Test
    public void micCoreForwardsEventsAndKeepsSettings() throws Exception {
        DaemonActivity daemon = AppHost.start().get();
        MicCore core = AppHost.plugin(daemon, "MicCore");
        AppHost.Page page = AppHost.call(core, "connect");
        assertEquals("connect success!", page.message());

        // A posted CoreEvent reaches the page as [type, args...] through the connect callback.
        // That callback stays kept, so further events can follow.
        CoreEvent.post(7, "x");
        AppHost.idle();
        JSONArray args = new JSONArray(page.message());
        assertEquals(7, args.getInt(0));
        assertEquals("x", args.getString(1));
        assertTrue(page.last().getKeepCallback());

        // After close, events stop reaching the page. The count stays at 2: the connect reply and
        // event 7.
        AppHost.call(core, "close");
        CoreEvent.post(8);
        AppHost.idle();
        assertEquals(2, page.count());

        // Passing true leaves AppPrefs.isOpenSplash false, and a fresh start must then not launch
        // SplashActivity.
        AppHost.call(core, "stopSplashMonitor", true);
        assertFalse(PrefsHelper.getPrefs(AppPrefs.class).isOpenSplash());
        // Clears the earlier starts first, so the loop only sees activities started by this second
        // launch.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        AppHost.start();
        Intent started;
        // Drains every intent started since the clear and fails if any of them targets
        // SplashActivity.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertFalse(SplashActivity.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    @Test
    public void appWebRequestsGetFilesAndOtherPathsGetAssets() throws Exception {
        DaemonActivity daemon = AppHost.start().get();
        // The file's absolute path is appended after /app_web in the request URL below.
        File file = new File(daemon.getFilesDir(), "web/a.html");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "<p>saved</p>".getBytes("UTF-8"));
        WebView view = (WebView) AppHost.appView(daemon).getView();
        assertEquals("<p>saved</p>", fetch(view, "https://localhost/app_web" + file.getPath()));
        File outside = new File(daemon.getCacheDir(), "b.html");
        Files.write(outside.toPath(), "<p>cache</p>".getBytes("UTF-8"));
        // The same prefix pointing into the cache dir gets a null response, so only paths under
        // the files dir are served.
        assertNull(fetch(view, "https://localhost/app_web" + outside.getPath()));
        // Other paths fall through to the bundled web assets. index.html is recognised by its
        // cordova.js reference.
        assertTrue(fetch(view, "https://localhost/index.html").contains("cordova.js"));
    }

    /** The web view's request for a URL, asked from a web view thread as WebView does. */
    private static String fetch(final WebView view, String url) throws Exception {
        final Uri uri = Uri.parse(url);
        // A minimal request: only the URL and the GET method carry data, and the headers are
        // empty.
        final WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // shouldInterceptRequest is called from a separate thread, as WebView does off the main
        // thread. The executor is shut down after every fetch.
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            WebResourceResponse response = thread.submit(
                    () -> shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request)).get();
            // A null response means the client left the request alone. Otherwise the whole body is
            // read as UTF-8 through Okio.
            return response == null ? null : okio.Okio.buffer(okio.Okio.source(response.getData())).readUtf8();
        } finally {
            thread.shutdown();
        }
    }
}
