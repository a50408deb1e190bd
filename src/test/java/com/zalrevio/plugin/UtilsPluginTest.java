/*
 * Exercises UtilsPlugin actions end to end under Robolectric: screenshots and their monitoring,
 * the call log, app and cookie facts, system screens, UI helpers, permissions, notifications and
 * saving to the album. The helpers wrap AppHost.call. call returns the Page at once, answer waits
 * for a first reply, opened returns the next activity the application started, and err turns a
 * failed Page into "code msg" text. Store is an in-memory SQLite ContentProvider registered under
 * the media or call log authority, so the plugin queries real tables. insert writes rows through
 * the resolver, so observers are notified.
 */
package com.zalrevio.plugin;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.*;
import android.net.Uri;
import android.os.Environment;
import android.provider.*;
import android.view.*;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalrevio.AppHost;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.plugin.utils.TopWidget;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DaemonActivity daemon;
    private UtilsPlugin utils;

    @Before
    public void setUp() {
        daemon = AppHost.start().get();
        utils = AppHost.plugin(daemon, "UtilsPlugin");
        // Clearing previously started activities means opened() sees only intents fired by the
        // action under test.
        shadowOf(app).clearNextStartedActivities();
    }

    private AppHost.Page call(String action, Object... args) throws Exception {
        return AppHost.call(utils, action, args);
    }

    private AppHost.Page answer(String action, Object... args) throws Exception {
        AppHost.Page page = call(action, args);
        // Waits up to five seconds for at least one reply, for actions whose answer arrives later.
        AppHost.await(5000, () -> page.count() > 0);
        return page;
    }

    private static String err(AppHost.Page page) throws Exception { // "code msg" for {code, msg}
        assertFalse(page.ok());
        String m = page.message();
        // Payloads that start with a brace are parsed as JSON, so {code:-1,msg:x} becomes "-1 x";
        // any other message passes through unchanged.
        return m.startsWith("{") ? new JSONObject(m).getInt("code") + " " + new JSONObject(m).getString("msg") : m;
    }

    private Intent opened(String action, Object... args) throws Exception {
        call(action, args);
        return shadowOf(app).getNextStartedActivity();
    }

    /** The device's call log and media (table = authority). */
    public static class Store extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) opens an in-memory database, so each provider instance
         * starts empty.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // The columns match the ones the tests insert; date and date_added have int affinity,
            // so they sort as numbers.
            db.execSQL("create table call_log(name, number, type, date int, duration)");
            db.execSQL("create table media(_data, date_added int)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // The URI's authority is used as the table name, so the provider only works when
            // registered under the media or call_log authority, matching the two tables.
            return db.query(uri.getAuthority(), columns, where, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            db.insert(uri.getAuthority(), null, values);
            // Notifying after the insert lets any observer registered on the URI react to the new
            // row.
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String w, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String w, String[] a) { return 0; }
    }

    private void insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        // Arguments alternate between key and value, and every value is stored as its string form.
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        daemon.getContentResolver().insert(uri, values);
        // Idling lets change notifications reach observers before the test continues.
        AppHost.idle();
    }

    @Test
    public void screenshotsAreReportedUntilRemovedAndTaken() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(Store.class, MediaStore.AUTHORITY);
        AppHost.Page monitor = call("monitorScreenshot");
        // The empty entry stops monitoring between inserts, so the Camera path and the screenshot
        // after removal are expected to produce no reply.
        for (String path : new String[]{"/s/Screenshots/1.png", "/s/Camera/2.jpg", "", "/s/Screenshots/3.png"}) {
            if (path.isEmpty()) assertTrue(call("removeMonitorScreenshot").ok());
            else insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", path, "date_added", System.nanoTime());
        }
        assertEquals("/s/Screenshots/1.png", monitor.message());
        // Only the first screenshot path is reported, one reply in total.
        assertEquals(1, monitor.count());
        assertTrue(monitor.last().getKeepCallback());

        View web = AppHost.appView(daemon).getView(); // Robolectric's WebView stays 0x0: give it the content's frame
        ReflectionHelpers.setField(web, "mRight", 320);
        ReflectionHelpers.setField(web, "mBottom", 470);
        // The action returns the file name it was given and writes that file under the app's files
        // directory at the requested 60x40.
        assertEquals("a.jpg", call("screenshot", "a.jpg", new JSONObject("{width:60,height:40}")).message());
        byte[] jpg = Files.readAllBytes(new File(app.getFilesDir(), "a.jpg").toPath());
        Bitmap shot = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        assertEquals("-1 -40 60x40", jpg[0] + " " + jpg[1] + " " + shot.getWidth() + "x" + shot.getHeight()); // FF D8: JPEG
        assertEquals("path must not be empty", err(call("screenshot", "")));
    }

    @Test
    public void callLogIsGroupedByNumberWithTheLimit() throws Exception {
        shadowOf(app).grantPermissions(READ_CALL_LOG, READ_CONTACTS);
        Robolectric.setupContentProvider(Store.class, CallLog.AUTHORITY);
        // Before any rows exist, the lookup fails with code -1.
        assertEquals("-1 无通话记录", err(answer("getCallLogInfo", new JSONArray().put("10086"))));
        // Each entry is number-date. Numbers +86138 and 138 both fall in the 138 group, 139 has
        // one call, and 100 is never requested.
        for (String c : "+86138-1 +86138-3 138-2 139-9 100-5".split(" ")) {
            insert(CallLog.Calls.CONTENT_URI, "number", c.split("-")[0], "date", c.split("-")[1], "name", "Li");
        }
        // With a limit of 2, group 138 keeps two of its three calls and its first entry has date
        // 3, the latest; group 139 keeps its single call.
        JSONObject logs = new JSONObject(answer("getCallLogInfo", new JSONArray("['138','139']"), 2).message());
        JSONArray first = logs.getJSONArray("138");
        assertEquals("2 2 3 Li 1", logs.length() + " " + first.length() + " " + first.getJSONObject(0).getLong("date")
                + " " + first.getJSONObject(1).getString("name") + " " + logs.getJSONArray("139").length());
    }

    @Test
    public void appFactsAndCookies() throws Exception {
        // The failure text is not JSON, so err passes it through without a code prefix.
        assertEquals("No APK Signing Block before ZIP Central Directory", err(call("getChannel"))); // host's package
        assertEquals("com.zalrevio.core", call("getAppID").message());
        assertEquals("1.0.0", call("getAppVersion").message());
        assertEquals("{\"width\":320,\"height\":470}", call("getDeviceScreenResolution").message());
        call("setCookiesEnabled", true);
        call("setCookie", "https://localhost/", "sid=42");
        assertEquals("sid=42", call("getCookie", "https://localhost/").message());
        call("clearCookies");
        // After clearCookies, the lookup fails with this message instead of returning an empty
        // value.
        assertEquals("cookie is null", err(call("getCookie", "https://localhost/")));
        assertTrue(call("clearWebViewCache").ok());
    }

    @Test
    public void systemScreensAreStarted() throws Exception {
        // Each opened call checks the intent the action started: a market link, the browser URL,
        // the app's settings page, a given settings action and the home screen.
        assertEquals("market://details?id=com.zalrevio.core", opened("appScore").getDataString());
        assertEquals("https://e.org/a", opened("openUrlInBrowser", "https://e.org/a").getDataString());
        assertEquals("package:com.zalrevio.core", opened("openPrefsSettings").getDataString());
        assertEquals(Settings.ACTION_SETTINGS, opened("openSinglePrefsSetting", Settings.ACTION_SETTINGS).getAction());
        assertTrue(opened("goHome").hasCategory(Intent.CATEGORY_HOME));
        // Relative names are resolved under the app's files directory, which is why the files are
        // created there first.
        new File(app.getFilesDir(), "a.pdf").createNewFile();
        // openPdf starts a wrapper intent whose EXTRA_INTENT holds the real viewer intent, with a
        // content URI from the app's fileprovider authority.
        Intent pdf = opened("openPdf", "a.pdf").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf com.zalrevio.core.fileprovider", pdf.getType() + " " + pdf.getData().getAuthority());
        new File(app.getFilesDir(), "b.apk").createNewFile();
        assertEquals("application/vnd.android.package-archive", opened("installApp", "b.apk").getType());

        assertEquals("-1 path不能为空", err(call("openPdf", "")));
        assertEquals("-1 文件不存在", err(call("installApp", "none.apk")));
    }

    @Test
    public void uiHelpersAndStatusBarText() throws Exception {
        call("toast", "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        call("setKeyboardModel", 1);
        // Masking softInputMode with 0xf0 keeps only the adjust bits, so keyboard model 1 is
        // expected to select adjust-resize.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, daemon.getWindow().getAttributes().softInputMode & 0xf0);
        call("saveTextToClipboard", "abc");
        assertEquals("abc", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

        ViewGroup content = daemon.findViewById(android.R.id.content);
        assertTrue(call("setStatusBarText", new JSONObject("{text:'offline'}")).ok());
        // The status text appears in a TextView tagged TopWidget.TAG inside the activity's content
        // view, and clearStatusBarText removes that view.
        assertEquals("offline", ((TextView) content.findViewWithTag(TopWidget.TAG)).getText().toString());
        assertTrue(call("clearStatusBarText").ok());
        assertNull(content.findViewWithTag(TopWidget.TAG));
        assertEquals("text不能为空", err(call("setStatusBarText", new JSONObject())));
    }

    @Test
    public void permissionsAndBluetooth() throws Exception {
        shadowOf(app).denyPermissions(CAMERA, RECORD_AUDIO);
        // With camera and audio permissions denied, item 1 reports false without asking.
        assertEquals("false", call("checkPermission", 1).message());
        // openRequest makes the plugin request permissions from the activity; this Page answers
        // only after onRequestPermissionsResult delivers a grant (0) for RECORD_AUDIO.
        AppHost.Page ask = call("checkPermission", 11, new JSONObject("{openRequest:true}"));
        ShadowActivity.PermissionsRequest asked = shadowOf(daemon).getLastRequestedPermission();
        daemon.onRequestPermissionsResult(asked.requestCode, new String[]{RECORD_AUDIO}, new int[]{0});
        assertEquals("true", ask.message());
        // Item 7 is not accepted and gets this error.
        assertEquals("请传入正确的检查权限项", err(call("checkPermission", 7)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals("true", call("isBluetoothEnable").message());
        // Once Bluetooth is marked unsupported, isBluetoothEnable reports false although the
        // adapter was enabled, and item 10 reports false too.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("false", call("isBluetoothEnable").message());
        assertEquals("false", call("checkPermission", 10).message());
    }

    @Test
    public void localNotificationOpensTheAppAndIsRemoved() throws Exception {
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(call("sendLocalNotification", new JSONObject("{id:7,title:'T',body:'B'}")).ok());
        // The notification's content PendingIntent holds an intent with scheme mic_scheme that
        // resolves to DaemonActivity.
        Intent tap = shadowOf(nm.getNotification(7).contentIntent).getSavedIntent();
        assertEquals("mic_scheme " + DaemonActivity.class.getName(), tap.getScheme() + " " + app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        call("removeLocalNotification", 7);
        assertNull(nm.getNotification(7));
        call("sendLocalNotification", new JSONObject("{id:8}"));
        // Passing -1 removes every remaining notification, so notification 8 is gone too.
        call("removeLocalNotification", -1);
        assertEquals(0, nm.size());
        // Calling with no arguments fails with the empty-message error.
        assertEquals("推送信息不能为空", err(call("sendLocalNotification")));
    }

    @Test
    public void albumSavesDownloadsAndLocalFiles() throws Exception {
        // Port 0 lets the system pick a free port. The handler echoes the request path as the body
        // and answers 404 for paths that contain missing.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            ex.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.length());
            ex.getResponseBody().write(path.getBytes());
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/m/";
            assertTrue(answer("savePicToAlbum", base + "p.jpg").ok());
            // The picture is saved in the download folder of external storage under the URL's file
            // name, and its content is the echoed path.
            assertScanned(new File(Environment.getExternalStorageDirectory(), "download/p.jpg"), "/m/p.jpg");
            // A 404 download fails with code -1 and some message.
            assertTrue(err(answer("saveVideoToPhotosAlbum", base + "missing.mp4")).startsWith("-1 "));
        } finally {
            // Stopping the server in finally releases the port even when an assertion fails.
            server.stop(0);
        }
        File local = new File(app.getFilesDir(), "c.mp4");
        local.createNewFile();
        assertTrue(answer("saveVideoToPhotosAlbum", "file://" + local.getPath()).ok());
        assertScanned(local, "");
        assertEquals("path must not be empty", err(call("savePicToAlbum", "")));
    }

    private void assertScanned(File file, String content) throws Exception {
        assertEquals(content, new String(Files.readAllBytes(file.toPath())));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is checked, so it must be the media scan request for exactly
        // that file.
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE + " " + Uri.fromFile(file), scan.getAction() + " " + scan.getData());
    }
}
