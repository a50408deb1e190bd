/*
 * Runs download queues on a shared cached thread pool. download gives each queue an id, registers
 * it in running and starts one worker, or up to three in mode 1; the workers pull file indexes
 * from the queue's shared counter. fetch streams each file, counts a success or failure and
 * reports through the callback, and whichever worker finishes the last file ends the queue.
 * Removal from running decides between finishing and interruptTransfer, so only one of them acts
 * on a queue.
 */
package com.zalrevio.plugin.downloader;

import com.zalrevio.core.http.OkHttpUtil;
import com.zalrevio.plugin.MDownloader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Response;

/**
 * 文件下载队列. Each download() call is a queue with its own id (in onStart's JSON). mode 0
 * fetches the files one after another, mode 1 fetches up to 3 at a time. Each file is written to
 * "localPath.tmp" and renamed when complete; a failed file is reported and the queue goes on;
 * onComplete comes once when every file has been tried. interruptTransfer(id) stops a running
 * queue (no more events, no onComplete; the file in flight is dropped) and returns its state.
 */
public class TransferUtils {
    public static final int MODE_SERIAL = 0;
    public static final int MODE_PARALLEL = 1;
    private static final int PARALLEL_FILES = 3;
    /**
     * A single instance, so ids are unique and interruptTransfer sees every queue started.
     */
    private static final TransferUtils INSTANCE = new TransferUtils();

    private final AtomicLong ids = new AtomicLong();
    /**
     * Queues started and not yet finished or interrupted, by id.
     */
    private final Map<Long, Queue> running = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static TransferUtils getInstance() {
        return INSTANCE;
    }

    public static class FileBean {
        public String url;
        public String localPath;
        /** The caller's entry, handed back with progress and failure. */
        public JSONObject params;
        /**
         * Set by worker threads once a file succeeds or fails, and read by interruptTransfer on
         * another thread, hence volatile.
         */
        volatile boolean done;

        @Override
        public String toString() {
            return url + " -> " + localPath;
        }
    }

    public interface RequestCallback {
        void onStart(JSONObject jsonObject);

        /** bytes written so far and the file's length (-1 when the server does not say). */
        void onProgress(int current, int total, FileBean bean);

        void onComplete();

        /** code: the HTTP status, or -1 when the request or the file failed. */
        void onFailure(FileBean bean, int code, String errMsg);
    }

    /** A queue's state when it was interrupted. */
    public static class TransferResult {
        public long id;
        public int total;
        public int success;
        public int failure;
        /**
         * The params of each file not done, in list order, including any file in flight.
         */
        public JSONArray pending = new JSONArray();

        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("id", id).put("total", total).put("success", success).put("failure", failure).put("pending", pending);
            } catch (JSONException ignored) {
            }
            return object;
        }
    }

    public void download(List<FileBean> beans, int mode, RequestCallback callback, int method, Map body, Map headers) {
        // ids starts at 0 and is incremented first, so the first queue gets id 1.
        Queue queue = new Queue(ids.incrementAndGet(), beans, callback, method, body, headers);
        running.put(queue.id, queue);
        JSONObject start = new JSONObject();
        try {
            start.put("id", queue.id).put("total", beans.size());
        } catch (JSONException ignored) {
        }
        callback.onStart(start);
        if (beans.isEmpty()) {
            // An empty list still gets onStart, then onComplete at once.
            queue.finish();
            return;
        }
        // For example, 2 files in mode 1 give 2 workers and 10 files give 3; any mode other than 1
        // gives a single worker.
        int workers = mode == MODE_PARALLEL ? Math.min(PARALLEL_FILES, beans.size()) : 1;
        for (int i = 0; i < workers; i++) {
            executor.execute(queue);
        }
    }

    /** Stops a running queue; null when it has finished or the id is unknown. */
    public TransferResult interruptTransfer(long id) {
        // Removing first makes a later finish find nothing, so no onComplete follows the
        // interruption.
        Queue queue = running.remove(id);
        if (queue == null) {
            return null;
        }
        // Workers check the flag before taking a file and after each buffer read.
        queue.stopped = true;
        TransferResult result = new TransferResult();
        result.id = id;
        result.total = queue.beans.size();
        result.success = queue.success.get();
        result.failure = queue.failure.get();
        for (FileBean bean : queue.beans) {
            if (!bean.done) {
                result.pending.put(bean.params);
            }
        }
        return result;
    }

    private class Queue implements Runnable {
        final long id;
        final List<FileBean> beans;
        final RequestCallback callback;
        final int method;
        final Map body;
        final Map headers;
        final AtomicInteger next = new AtomicInteger();
        final AtomicInteger left;
        final AtomicInteger success = new AtomicInteger();
        final AtomicInteger failure = new AtomicInteger();
        volatile boolean stopped;

        Queue(long id, List<FileBean> beans, RequestCallback callback, int method, Map body, Map headers) {
            this.id = id;
            this.beans = beans;
            this.callback = callback;
            this.method = method;
            this.body = body;
            this.headers = headers;
            this.left = new AtomicInteger(beans.size());
        }

        @Override
        public void run() {
            int i;
            // getAndIncrement hands each index to exactly one worker, so no file is fetched twice.
            while (!stopped && (i = next.getAndIncrement()) < beans.size()) {
                FileBean bean = beans.get(i);
                fetch(bean);
                // left falls once per file fetched, whatever its outcome, so exactly one worker
                // sees 0.
                if (left.decrementAndGet() == 0) {
                    finish();
                }
            }
        }

        void finish() {
            // remove(id, this) succeeds once and fails after interruptTransfer, which limits
            // onComplete to one call and allows none after an interrupt.
            if (running.remove(id, this)) {
                callback.onComplete();
            }
        }

        private void fetch(FileBean bean) {
            File target = new File(bean.localPath);
            File tmp = new File(bean.localPath + ".tmp");
            Response response = null;
            try {
                // For GET only the url is passed; other methods also pass the queue's body and
                // headers.
                response = method == MDownloader.GET_METHOD ? OkHttpUtil.get(bean.url) : OkHttpUtil.post(bean.url, body, headers);
                if (!response.isSuccessful()) {
                    fail(bean, response.code(), "HTTP " + response.code() + " " + response.message());
                    return;
                }
                // Folders are made only after a successful response, so a failed request creates
                // no folders.
                if (target.getParentFile() != null) {
                    target.getParentFile().mkdirs();
                }
                // OkHttp reports -1 when the length is unknown.
                long total = response.body().contentLength();
                long current = 0;
                long reported = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (stopped) {
                            // An interrupted file returns without counts or events; finally closes
                            // the response and deletes the partial .tmp.
                            return;
                        }
                        out.write(buffer, 0, n);
                        current += n;
                        // Progress goes out every 64 KiB written: with full 8192-byte reads, every
                        // eighth read.
                        if (current - reported >= 64 * 1024) {
                            reported = current;
                            callback.onProgress((int) current, (int) total, bean);
                        }
                    }
                }
                if (stopped) {
                    return;
                }
                // An existing target is deleted before the rename, and a failed delete or rename
                // becomes a failure with code -1.
                if (target.exists() && !target.delete() || !tmp.renameTo(target)) {
                    throw new IOException("cannot write " + target);
                }
                bean.done = true;
                success.incrementAndGet();
                // A final progress event reports the full length once the file is in place.
                callback.onProgress((int) current, (int) total, bean);
            } catch (Exception e) {
                fail(bean, -1, e.toString());
            } finally {
                if (response != null) {
                    response.close();
                }
                // After a successful rename no .tmp remains, so this only clears partial files.
                tmp.delete();
            }
        }

        private void fail(FileBean bean, int code, String msg) {
            bean.done = true;
            failure.incrementAndGet();
            // After an interrupt, failures are still counted but no longer reported.
            if (!stopped) {
                callback.onFailure(bean, code, msg);
            }
        }
    }
}
