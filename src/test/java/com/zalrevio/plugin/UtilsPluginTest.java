package com.zalrevio.plugin;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalrevio.AppHost;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.plugin.utils.TopWidget;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsPluginTest {
    private Application app;
    private DaemonActivity daemon;
    private UtilsPlugin utils;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        daemon = AppHost.start().get();
        utils = AppHost.plugin(daemon, "UtilsPlugin");
        shadowOf(app).clearNextStartedActivities();
    }

    private AppHost.Page call(String action, Object... args) throws Exception {
        return AppHost.call(utils, action, args);
    }

    private AppHost.Page answer(String action, Object... args) throws Exception {
        AppHost.Page page = call(action, args);
        AppHost.await(5000, () -> page.count() > 0);
        return page;
    }

    private static String err(AppHost.Page page) throws Exception {
        assertFalse(page.ok());
        String m = page.message();
        return m.startsWith("{") ? new JSONObject(m).getInt("code") + " " + new JSONObject(m).getString("msg") : m;
    }

    private File file(String name) throws Exception {
        File f = new File(app.getFilesDir(), name);
        new FileOutputStream(f).close();
        return f;
    }

    private void insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        daemon.getContentResolver().insert(uri, values);
        AppHost.idle();
    }

    private void imageAdded(String path) {
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA, path,
                MediaStore.Images.Media.DATE_ADDED, System.nanoTime());
    }

    @Test
    public void screenshotsAreReportedUntilRemovedAndTaken() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(Store.class, MediaStore.AUTHORITY);
        AppHost.Page monitor = call("monitorScreenshot");
        imageAdded("/sdcard/DCIM/Screenshots/s1.png");
        assertEquals("/sdcard/DCIM/Screenshots/s1.png", monitor.message());
        assertTrue(monitor.last().getKeepCallback());
        imageAdded("/sdcard/DCIM/Camera/c.jpg");
        assertEquals(1, monitor.count());
        assertTrue(call("removeMonitorScreenshot").ok());
        imageAdded("/sdcard/DCIM/Screenshots/s2.png");
        assertEquals(1, monitor.count());

        // Robolectric's WebView provider keeps the view 0x0: give it the content's frame.
        ReflectionHelpers.setField(AppHost.appView(daemon).getView(), "mRight", 320);
        ReflectionHelpers.setField(AppHost.appView(daemon).getView(), "mBottom", 470);
        AppHost.Page shot = call("screenshot", "shots/a.jpg", new JSONObject().put("width", 60).put("height", 40));
        assertEquals("shots/a.jpg", shot.message());
        Bitmap bitmap = BitmapFactory.decodeFile(new File(app.getFilesDir(), "shots/a.jpg").getPath());
        assertEquals(60, bitmap.getWidth());
        assertEquals(40, bitmap.getHeight());
        assertEquals("path must not be empty", err(call("screenshot", "")));
    }

    /** The call log and media providers as the device holds them. */
    public static class Store extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table call_log(name text, number text, type int, date int, duration int)");
            db.execSQL("create table media(_data text, date_added int)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return db.query(uri.getAuthority(), columns, where, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            db.insert(uri.getAuthority(), null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

    @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Test
    public void callLogIsGroupedByNumberWithTheLimit() throws Exception {
        shadowOf(app).grantPermissions(READ_CALL_LOG, READ_CONTACTS);
        Robolectric.setupContentProvider(Store.class, CallLog.AUTHORITY);
        assertEquals("-1 无通话记录", err(answer("getCallLogInfo", new JSONArray().put("10086"))));
        for (String[] c : new String[][]{{"+8613800000001", "1"}, {"+8613800000001", "3"}, {"13800000001", "2"},
                {"13900000002", "9"}, {"10000", "10"}}) {
            insert(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER, c[0], CallLog.Calls.DATE, c[1],
                    CallLog.Calls.CACHED_NAME, "Li", CallLog.Calls.TYPE, 1, CallLog.Calls.DURATION, 30);
        }
        JSONObject logs = new JSONObject(answer("getCallLogInfo",
                new JSONArray().put("13800000001").put("13900000002"), 2).message());
        assertEquals(2, logs.length());
        JSONArray first = logs.getJSONArray("13800000001");
        assertEquals(2, first.length());
        assertEquals(3, first.getJSONObject(0).getLong("date"));
        assertEquals("Li", first.getJSONObject(0).getString("name"));
        assertEquals(1, logs.getJSONArray("13900000002").length());
    }

    @Test
    public void appFactsAndCookies() throws Exception {
        // The host's package has no APK signing block, so PackerNg finds no channel block.
        assertEquals("No APK Signing Block before ZIP Central Directory", err(call("getChannel")));
        assertEquals("com.zalrevio.core", call("getAppID").message());
        assertEquals("1.0.0", call("getAppVersion").message());
        assertEquals("{\"width\":320,\"height\":470}", call("getDeviceScreenResolution").message());

        assertTrue(call("setCookiesEnabled", true).ok());
        call("setCookie", "https://localhost/", "sid=42");
        assertEquals("sid=42", call("getCookie", "https://localhost/").message());
        call("clearCookies");
        assertEquals("cookie is null", err(call("getCookie", "https://localhost/")));
        assertTrue(call("clearWebViewCache").ok());
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void systemScreensAreStarted() throws Exception {
        call("appScore");
        assertEquals("market://details?id=com.zalrevio.core", started().getDataString());
        call("openUrlInBrowser", "https://example.org/a");
        assertEquals("https://example.org/a", started().getDataString());
        call("openPrefsSettings");
        Intent settings = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.zalrevio.core", settings.getDataString());
        call("openSinglePrefsSetting", Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started().getAction());
        call("goHome");
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME));

        file("a.pdf");
        assertTrue(call("openPdf", "a.pdf").ok());
        Intent pdf = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", pdf.getType());
        assertEquals("com.zalrevio.core.fileprovider", pdf.getData().getAuthority());
        file("b.apk");
        assertTrue(call("installApp", "b.apk").ok());
        Intent apk = started();
        assertEquals("application/vnd.android.package-archive", apk.getType());
        assertEquals("content", apk.getData().getScheme());

        assertEquals("-1 path不能为空", err(call("openSinglePrefsSetting", "")));
        assertEquals("-1 path不能为空", err(call("openPdf", "")));
        assertEquals("-1 文件不存在", err(call("installApp", "none.apk")));
        assertEquals("-1 非文件路径", err(call("openPdf", app.getFilesDir().getPath())));
        assertNull(started());
    }

    @Test
    public void uiHelpersAndStatusBarText() throws Exception {
        call("toast", "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        call("setKeyboardModel", 1);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                daemon.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        call("saveTextToClipboard", "abc");
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("abc", cm.getPrimaryClip().getItemAt(0).getText().toString());

        ViewGroup content = daemon.findViewById(android.R.id.content);
        assertTrue(call("setStatusBarText", new JSONObject().put("text", "offline")).ok());
        TextView bar = content.findViewWithTag(TopWidget.TAG);
        assertEquals("offline", bar.getText().toString());
        assertTrue(call("clearStatusBarText").ok());
        assertNull(content.findViewWithTag(TopWidget.TAG));
        assertEquals("text不能为空", err(call("setStatusBarText", new JSONObject())));
        assertNull(content.findViewWithTag(TopWidget.TAG));
    }

    @Test
    public void permissionsAndBluetooth() throws Exception {
        shadowOf(app).denyPermissions(CAMERA, RECORD_AUDIO);
        assertEquals("false", call("checkPermission", 1).message());
        shadowOf(app).grantPermissions(CAMERA);
        assertEquals("true", call("checkPermission", 1).message());

        AppHost.Page ask = call("checkPermission", 11, new JSONObject().put("openRequest", true));
        ShadowActivity.PermissionsRequest request = shadowOf(daemon).getLastRequestedPermission();
        assertArrayEquals(new String[]{RECORD_AUDIO}, request.requestedPermissions);
        daemon.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("true", ask.message());
        assertEquals("请传入正确的检查权限项", err(call("checkPermission", 7)));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals("true", call("isBluetoothEnable").message());
    }

    @Test
    public void localNotificationOpensTheAppAndIsRemoved() throws Exception {
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(call("sendLocalNotification", new JSONObject().put("id", 7).put("title", "T").put("body", "B")).ok());
        Notification n = nm.getNotification(7);
        assertEquals("B", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("mic_scheme", tap.getScheme());
        assertEquals(DaemonActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        call("removeLocalNotification", 7);
        assertNull(nm.getNotification(7));
        call("sendLocalNotification", new JSONObject().put("id", 8));
        call("sendLocalNotification", new JSONObject().put("id", 9));
        call("removeLocalNotification", -1);
        assertEquals(0, nm.size());
        assertEquals("推送信息不能为空", err(call("sendLocalNotification")));
    }

    @Test
    public void albumSavesDownloadsAndLocalFiles() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestURI().getPath().getBytes();
            ex.sendResponseHeaders(ex.getRequestURI().getPath().contains("missing") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/";
            assertTrue(answer("savePicToAlbum", base + "p.jpg").ok());
            assertScanned(new File(Environment.getExternalStorageDirectory(), "download/p.jpg"), "/media/p.jpg");
            assertTrue(answer("saveVideoToPhotosAlbum", base + "v.mp4").ok());
            assertScanned(new File(Environment.getExternalStorageDirectory(), "download/v.mp4"), "/media/v.mp4");
            assertTrue(err(answer("savePicToAlbum", base + "missing.jpg")).startsWith("-1 "));
        } finally {
            server.stop(0);
        }
        File local = file("c.mp4");
        assertTrue(answer("saveVideoToPhotosAlbum", "file://" + local.getPath()).ok());
        assertScanned(local, "");
        assertEquals("path must not be empty", err(call("savePicToAlbum", "")));
    }

    private void assertScanned(File file, String content) throws Exception {
        assertEquals(content, new String(Files.readAllBytes(file.toPath())));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());
    }
}
