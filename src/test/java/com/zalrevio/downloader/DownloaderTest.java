/*
 * Checks the MDownloader plugin against a local JDK HttpServer on a free port. /data returns a
 * rule document, or for POST a row built from the form body and the X-Token header. /err returns
 * an error code in a 200 reply, /missing a 404, and /file echoes its own path. /slow streams
 * slowly so that a download can be interrupted. Each test runs an action through AppHost, waits
 * for a final result, then checks the event arrays sent to the page and the rows or files written
 * under the app's files dir.
 */
package com.zalrevio.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalrevio.AppHost;
import com.zalrevio.core.APPContext;
import com.zalrevio.plugin.MDownloader;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * Each rule names a table, its columns and rows. After a successful downloadData these rows
     * are what names() reads back, as Ann,Bob.
     */
    private static final String DOC = "{\"code\":0,\"rules\":[{\"table\":\"user\",\"columns\":[\"id\",\"name\"],\"rows\":[[1,\"Ann\"],[2,\"Bob\"]]}]}";
    private HttpServer server;
    private String base;
    private MDownloader downloader;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data", ex -> {
            // The \A delimiter makes the whole body one token. An empty GET body has no token,
            // hence the hasNext check.
            Scanner in = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
            String body = in.hasNext() ? in.next() : "";
            // POST: the form body and the X-Token header come back as a row
            send(ex, 200, "GET".equals(ex.getRequestMethod()) ? DOC
                    : "{\"rules\":[{\"table\":\"user\",\"columns\":[\"id\",\"name\"],\"rows\":[[3,\""
                    + URLDecoder.decode(body, "UTF-8") + " " + ex.getRequestHeaders().getFirst("X-Token") + "\"]]}]}");
        });
        // The HTTP status is 200, so the failure is signalled only by the code inside the body.
        server.createContext("/err", ex -> send(ex, 200, "{\"code\":401,\"msg\":\"token expired\"}"));
        server.createContext("/missing", ex -> send(ex, 404, "no"));
        server.createContext("/file", ex -> send(ex, 200, "content of " + ex.getRequestURI().getPath()));
        server.createContext("/slow", ex -> {
            // Length 0 means the body streams without a length: 40 one-KiB writes 50 ms apart,
            // about 2 s, leaving time to interrupt. Write errors after the client disconnects are
            // swallowed.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 40; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (Exception ignored) {
            }
        });
        // A cached pool lets the slow handler run without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Every test takes the plugin from a freshly started app.
        downloader = AppHost.plugin(AppHost.start().get(), "MDownloader");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadDataGetAndPostWriteRows() throws Exception {
        AppHost.Page page = call("downloadData", base + "/data", "db/app.db");
        // Two results, [1] then [2], compared after statuses removes the spaces.
        assertEquals("[[1],[2]]", statuses(page));
        assertEquals("Ann,Bob", names("db/app.db"));

        page = call("downloadData", base + "/data", "db/app.db", new JSONObject()
                .put("httpMethod", 2).put("httpBodyFields", new JSONObject().put("name", "Cy"))
                .put("httpHeaderFields", new JSONObject().put("X-Token", "t1")));
        assertEquals("[[1],[2]]", statuses(page));
        // Only the POST row remains, so a second downloadData into the same file replaces the
        // earlier rows instead of adding to them.
        assertEquals("name=Cy t1", names("db/app.db"));
    }

    @Test
    public void downloadDataErrors() throws Exception {
        AppHost.Page page = call("downloadData", base + "/missing", "db/e.db");
        // A 404 fails the action with an ERROR result whose message contains the URL path.
        assertEquals(PluginResult.Status.ERROR.ordinal(), page.last().getStatus());
        assertTrue(page.message().contains("/missing"));

        page = call("downloadData", base + "/err", "db/e.db");
        // A reply whose body code is not 0 becomes the event [3, body] and closes the callback.
        assertEquals("[3,{\"code\":401,\"msg\":\"token expired\"}]", arr(page.last()).toString());
        assertFalse(page.last().getKeepCallback());
        // POST is httpMethod 2. Without httpBodyFields, execute itself throws JSONException, so
        // AppHost.call rethrows it and no result is sent.
        try {
            AppHost.call(downloader, "downloadData", base + "/data", "db/e.db", new JSONObject().put("httpMethod", 2));
            fail("POST without httpBodyFields");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void downloadDataFromFilesWritesAllFilesToOneDb() throws Exception {
        // Paths are relative to the files dir, the same root the plugin reads the list from.
        write("in/a.json", DOC);
        write("in/b.json", "{\"rules\":[{\"table\":\"user\",\"columns\":[\"id\",\"name\"],\"rows\":[[3,\"Cy\"]]}]}");
        AppHost.Page page = call("downloadDataFromFiles", new JSONArray().put("in/a.json").put("in/b.json"), "db/f.db");
        assertEquals("[[1],[2]]", statuses(page));
        // Both files go into one database: Ann and Bob from a.json, then Cy from b.json.
        assertEquals("Ann,Bob,Cy", names("db/f.db"));

        page = call("downloadDataFromFiles", new JSONArray().put("in/a.json").put("in/none.json"), "db/f.db");
        // One missing file fails the run with code -1, even though a.json exists.
        assertEquals("[3,{\"code\":-1,\"msg\":\"file does not exist\"}]", arr(page.last()).toString());
        write("in/e.json", "{\"code\":500,\"msg\":\"bad\"}");
        page = call("downloadDataFromFiles", new JSONArray().put("in/a.json").put("in/e.json"), "db/f.db");
        // A file with its own error code 500 is reported as code -1 carrying that file's msg.
        assertEquals("[3,{\"code\":-1,\"msg\":\"bad\"}]", arr(page.last()).toString());
        // The two failed runs left the rows from the first run in place.
        assertEquals("Ann,Bob,Cy", names("db/f.db"));
    }

    @Test
    public void downloadFileQueueReportsEachFile() throws Exception {
        JSONObject a = new JSONObject().put("url", base + "/file/a").put("path", "dl/a.txt");
        JSONObject lost = new JSONObject().put("url", base + "/missing").put("path", "dl/x.txt");
        JSONObject b = new JSONObject().put("url", base + "/file/b").put("path", "dl/b.txt");
        // Three items in one queue, and the middle one returns 404.
        AppHost.Page page = call("downloadFile", new JSONArray().put(a).put(lost).put(b));
        List<JSONArray> events = events(page);
        // The first event carries the queue object, with total 3.
        assertEquals(3, events.get(0).getJSONObject(1).getInt("total"));
        // [4, item, 18, 18]: "content of /file/a" is 18 bytes, so both numbers are 18 once item a
        // completes.
        assertEquals("[4," + a + ",18,18]", events.get(1).toString());
        // The failed item gives [3, item, {code 404, msg}], and the queue goes on to b.
        assertEquals("[3," + lost + ",{\"code\":404,\"msg\":\"HTTP 404 Not Found\"}]", events.get(2).toString());
        assertEquals(4, events.get(3).getInt(0));
        // The queue ends with [2], the only result sent without keep.
        assertEquals("[2]", events.get(4).toString());
        assertFalse(page.last().getKeepCallback());
        assertEquals("content of /file/b", read("dl/b.txt"));
        // The 404 leaves no file at its path.
        assertFalse(file("dl/x.txt").exists());
    }

    @Test
    public void interruptStopsARunningQueueOnly() throws Exception {
        JSONObject slow = new JSONObject().put("url", base + "/slow").put("path", "dl/slow.bin");
        // The options {mode:1} follow the item array. The call returns at once, because the slow
        // body takes about 2 s.
        AppHost.Page page = AppHost.call(downloader, "downloadFile", new JSONArray().put(slow), new JSONObject().put("mode", 1));
        AppHost.await(5000, () -> page.count() > 0);
        // The first event's object carries the queue id that interruptDownload needs.
        long id = arr(page.results.get(0)).getJSONObject(1).getLong("id");

        // The reply describes the interrupted queue: its id and its pending items, here the slow
        // item itself.
        AppHost.Page stop = AppHost.call(downloader, "interruptDownload", id);
        JSONObject state = new JSONObject(stop.message());
        assertEquals(id, state.getLong("id"));
        assertEquals("[" + slow + "]", state.getJSONArray("pending").toString());
        // Waits past the interrupt, then confirms that no later event arrived and no partial file
        // was left.
        Thread.sleep(300);
        AppHost.idle();
        assertEquals(1, page.count());
        assertFalse(file("dl/slow.bin").exists());

        // Both an id that was already interrupted and an id that never existed give ERROR.
        for (long gone : new long[]{id, 9999}) {
            stop = AppHost.call(downloader, "interruptDownload", gone);
            assertEquals(PluginResult.Status.ERROR.ordinal(), stop.last().getStatus());
        }
    }

    private AppHost.Page call(String action, Object... args) throws Exception {
        AppHost.Page page = AppHost.call(downloader, action, args);
        // Done once the last result is not kept, or is event type 2. For example, downloadFile
        // ends on [2], and downloadData on [[1],[2]].
        AppHost.await(10000, () -> page.count() > 0 && (!page.last().getKeepCallback() || arr(page.last()).getInt(0) == 2));
        return page;
    }

    private static JSONArray arr(PluginResult result) throws JSONException {
        // Reads a result's message text as a JSON array, which every result checked here must be.
        return new JSONArray(result.getMessage());
    }

    private static List<JSONArray> events(AppHost.Page page) throws JSONException {
        List<JSONArray> list = new ArrayList<>();
        for (PluginResult r : page.results) {
            list.add(arr(r));
        }
        return list;
    }

    private static String statuses(AppHost.Page page) throws JSONException {
        // List.toString puts a space after each comma. Removing the spaces lets the results
        // compare with compact JSON such as [[1],[2]].
        return events(page).toString().replace(" ", "");
    }

    private static void send(HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // The length is the byte count, not the character count, so UTF-8 bodies are framed
        // correctly. close then ends the exchange.
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static File file(String path) {
        // Every test path is resolved under the app's files dir, where the plugin also wrote.
        return new File(APPContext.get().getFilesDir(), path);
    }

    private static void write(String path, String text) throws Exception {
        file(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file(path))) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static String read(String path) throws Exception {
        // The whole file comes back as one token. An empty file makes next throw
        // NoSuchElementException.
        return new Scanner(file(path), "UTF-8").useDelimiter("\\A").next();
    }

    private static String names(String db) {
        StringBuilder sb = new StringBuilder();
        // Opened read-only. ORDER BY id makes the joined names deterministic, for example
        // Ann,Bob,Cy.
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(file(db).getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = d.rawQuery("SELECT name FROM user ORDER BY id", null)) {
            while (c.moveToNext()) {
                // A comma goes between names only, never before the first.
                sb.append(sb.length() == 0 ? "" : ",").append(c.getString(0));
            }
        }
        return sb.toString();
    }
}
