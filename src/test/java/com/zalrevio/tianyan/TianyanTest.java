/*
 * Robolectric tests for TianyanPlugin's logging and crash reporting. Event logs from writeToFile
 * are checked as they roll over by size, along with the checks on level and size settings. An
 * uncaught exception is followed until it becomes a JSON crash file written through
 * CrashTimelyUploadService. Pending crash and event files are uploaded to an OSS-style bucket when
 * the activity resumes. All of this shares DataStorage.sPreferences and the EVENT_PATH and
 * CRASH_PATH folders, which clean() empties around every test. The upload test points the OSS
 * client at a local HttpServer through JVM proxy properties and records the PUTs it accepts.
 */
package com.zalrevio.tianyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import com.sun.net.httpserver.HttpServer;
import com.zalrevio.AppHost;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.plugin.TianyanPlugin;
import com.zalrevio.plugin.tianyan.utils.CrashCaptor.CrashTimelyUploadService;
import com.zalrevio.plugin.tianyan.utils.DataStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class TianyanTest {

    /**
     * Runs both before and after each test, because the static preferences and the two folders are
     * shared by every test here. Only files are deleted, not subfolders.
     */
    @Before
    @After
    public void clean() {
        for (String key : new String[]{"app_code", "product_code", "oss_info_json", "log.path", "capture_level",
                "tianyan_params", "log_size", "zip_count"}) {
            DataStorage.sPreferences.remove(key);
        }
        for (File file : files(DataStorage.EVENT_PATH)) file.delete();
        for (File file : files(DataStorage.CRASH_PATH)) file.delete();
    }

    @Test
    public void writeToFileAppendsThenRollsPastLogSize() throws Exception {
        TianyanPlugin plugin = AppHost.plugin(AppHost.start().get(), "TianyanPlugin");
        // The asserts below fix the roll point. After "one" and two 600-character lines the file
        // holds 4 + 601 + 601 = 1206 bytes, and only the fourth write starts a new file. So a size
        // of 1 allows more than 605 bytes, and the size is checked before a write rather than
        // after it.
        assertTrue(AppHost.call(plugin, "setLogMaxSize", 1).ok());
        char[] chars = new char[600];
        Arrays.fill(chars, 'x');
        String line = new String(chars);
        // Each write waits for its answer before the next starts, which keeps the lines in order.
        for (String log : new String[]{"one", line, line, "two"}) {
            assertTrue(write(plugin, log).ok());
        }
        // The "log.path" preference names the file currently being written.
        File current = new File(DataStorage.sPreferences.getString("log.path", ""));
        assertEquals("two\n", read(current));
        File[] logs = files(DataStorage.EVENT_PATH);
        assertEquals(2, logs.length);
        // listFiles gives no fixed order, so the older file is whichever one is not current.
        File first = logs[0].equals(current) ? logs[1] : logs[0];
        assertEquals("one\n" + line + "\n" + line + "\n", read(first));

        JSONObject info = new JSONObject(AppHost.call(plugin, "getBasicInformation").message());
        // m_app_id reports the package of the app under test.
        assertEquals("com.zalrevio.core", info.getString("m_app_id"));
        assertTrue(info.has("m_is_root"));
    }

    @Test
    public void levelAndSizeErrors() throws Exception {
        TianyanPlugin plugin = AppHost.plugin(AppHost.start().get(), "TianyanPlugin");
        // "debug" is rejected as a level, while "crash" is accepted.
        assertFalse(AppHost.call(plugin, "setLogCollectionLevel", "debug").ok());
        assertTrue(AppHost.call(plugin, "setLogCollectionLevel", "crash").ok());
        // At crash level an event write fails with a message naming the level, and no event file
        // is created.
        AppHost.Page page = write(plugin, "event");
        assertFalse(page.ok());
        assertTrue(page.message().contains("crash"));
        assertEquals(0, files(DataStorage.EVENT_PATH).length);

        // Zero, a non-number and a negative count are all rejected. log_size is never stored, so
        // getLong returns its default of 200.
        assertFalse(AppHost.call(plugin, "setLogMaxSize", 0).ok());
        assertFalse(AppHost.call(plugin, "setLogMaxSize", "big").ok());
        assertFalse(AppHost.call(plugin, "setCompressionNumber", -1).ok());
        assertEquals(200, DataStorage.sPreferences.getLong("log_size", 200));
    }

    @Test
    public void uncaughtExceptionBecomesCrashFile() throws Exception {
        TianyanPlugin plugin = AppHost.plugin(AppHost.start().get(), "TianyanPlugin");
        // Config params are copied into the crash report, as the "u" check below shows.
        AppHost.call(plugin, "setConfigParams", new JSONObject("{\"u\":\"user1\"}"));
        // The thread has no handler of its own, so the exception goes to the default uncaught
        // handler. That handler starts CrashTimelyUploadService.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();
        // Robolectric only records started services, so the test builds the service from the
        // recorded intent, runs its command and waits up to 10 s for stopSelf.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<CrashTimelyUploadService> service =
                Robolectric.buildService(CrashTimelyUploadService.class, intent).create().startCommand(0, 1);
        AppHost.await(10000, () -> shadowOf(service.get()).isStoppedBySelf());

        File[] crashes = files(DataStorage.CRASH_PATH);
        assertEquals(1, crashes.length);
        assertTrue(crashes[0].getName().matches("crash_log_.*\\.crash"));
        JSONObject report = new JSONObject(read(crashes[0]));
        assertEquals("com.zalrevio.core", report.getString("m_app_id"));
        assertEquals("user1", report.getString("u"));
        assertEquals(Build.MANUFACTURER, report.getString("device_manufacturer"));
        assertEquals(Build.MODEL, report.getString("device_model"));
        assertEquals("boom", report.getJSONObject("crash").getString("exception_reason"));
        assertEquals("java.lang.IllegalStateException", report.getJSONObject("crash").getString("exception_type"));
    }

    @Test
    public void resumeUploadsToOssAndDeletesWhatWasSent() throws Exception {
        // A concurrent map is used because the server's handler threads write to it while the test
        // thread reads it.
        Map<String, byte[]> puts = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = okio.Okio.buffer(okio.Okio.source(exchange.getRequestBody())).readByteArray();
            // Only PUTs whose path lacks "keep" are stored and answered 200. Others get 403, so
            // crash_log_keep must stay on disk.
            boolean accept = "PUT".equals(exchange.getRequestMethod()) && !path.contains("keep");
            if (accept) puts.put(path, body);
            // Every reply carries a quoted ETag, and sendResponseHeaders with -1 sends no body.
            exchange.getResponseHeaders().add("ETag", "\"e\"");
            exchange.sendResponseHeaders(accept ? 200 : 403, -1);
            exchange.close();
        });
        server.start();
        // Robolectric counts any resolvable host as an IP literal, for which OSS wants a Host header
        // set: the endpoint is a name that the test hosts file (pom argLine) leaves unresolved, reached
        // through the local server as HTTP proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The server was bound to port 0, so the free port it got is read back here for the proxy.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            ActivityController<DaemonActivity> controller = AppHost.start();
            TianyanPlugin plugin = AppHost.plugin(controller.get(), "TianyanPlugin");
            AppHost.call(plugin, "setConfigParams", new JSONObject("{\"a\":\"app\",\"p\":\"prod\"}"));
            // There are three event files and one accepted crash file, so three stored PUTs mean
            // two event uploads. That is consistent with zips of at most two entries, and the
            // asserts below check 2 + 1 = 3 entries in all.
            AppHost.call(plugin, "setCompressionNumber", 2);
            // The OSS settings are written straight into preferences. Their app_log_oss_path
            // "app/prod" becomes the key prefix seen in the PUT paths below.
            DataStorage.sPreferences.put("oss_info_json", "{\"endpoint\":\"http://oss.invalid\",\"bucket\":\"logs\",\"app_log_oss_path\":\"app/prod\",\"credentials\":{\"accessKeyId\":\"id\","
                    + "\"accessKeySecret\":\"secret\",\"securityToken\":\"token\",\"expiration\":\"2099-01-01T00:00:00Z\"}}");
            File sent = new File(DataStorage.CRASH_PATH, "crash_log_1.crash");
            File kept = new File(DataStorage.CRASH_PATH, "crash_log_keep.crash");
            for (File file : new File[]{sent, kept, new File(DataStorage.EVENT_PATH, "a.txt"),
                    new File(DataStorage.EVENT_PATH, "b.txt"), new File(DataStorage.EVENT_PATH, "c.txt")}) {
                Files.write(file.toPath(), ("{\"log\":\"" + file.getName() + "\"}").getBytes(StandardCharsets.UTF_8));
            }

            // Pausing and resuming the activity starts the upload of pending crash and event
            // files.
            controller.pause().resume();
            // The test waits for three stored uploads, for the accepted crash file to be deleted
            // and for the event folder to be empty.
            AppHost.await(20000, () -> puts.size() == 3 && !sent.exists() && files(DataStorage.EVENT_PATH).length == 0);
            assertTrue(kept.exists());
            assertTrue(puts.containsKey("/app/prod/crash_log_1.crash"));
            int entries = 0;
            for (Map.Entry<String, byte[]> put : puts.entrySet()) {
                // Only event zips are opened. Their entries are counted across all zips, so how
                // the files are split between zips does not matter.
                if (put.getKey().matches("/app/prod/event_log_.*\\.zip")) {
                    ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(put.getValue()));
                    while (zip.getNextEntry() != null) entries++;
                }
            }
            assertEquals(3, entries);
        } finally {
            // The proxy properties are cleared even on failure, so later tests in the same JVM are
            // not routed to a stopped server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    /**
     * writeToFile answers asynchronously, so this waits up to 5 s for the first result before
     * returning the page.
     */
    private static AppHost.Page write(TianyanPlugin plugin, String log) throws Exception {
        AppHost.Page page = AppHost.call(plugin, "writeToFile", log);
        AppHost.await(5000, () -> page.count() > 0);
        return page;
    }

    /**
     * listFiles returns null when the folder is missing, which becomes an empty array here.
     */
    private static File[] files(String dir) {
        File[] files = new File(dir).listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
