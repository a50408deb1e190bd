/*
 * Exposes four Cordova actions: fetch JSON over HTTP or read it from local files and stream it
 * into a database file, download a batch of files, and cancel a running batch. onExecute stores
 * the action and arguments in fields, reads positional arguments and an optional options object,
 * and passes them to a private method. Each of the three download methods does its work on the
 * Cordova thread pool, so the bridge call returns true at once. Progress and results reach
 * JavaScript through the callback helper with a START, SUCCESS, ERROR or PROGRESS code and a
 * boolean flag. File batches go to the shared TransferUtils singleton, which interruptDownload
 * also queries by id.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONReader;
import com.alibaba.fastjson.parser.JSONReaderScanner;
import com.zalrevio.core.L;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.http.OkHttpUtil;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.JSONUtils;
import com.zalrevio.plugin.downloader.CommonDataDownloadLogic;
import com.zalrevio.plugin.downloader.CommonDataRule;
import com.zalrevio.plugin.downloader.MResponseException;
import com.zalrevio.plugin.downloader.TransferUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDownloader extends MCordovaPlugin {

    /**
     * These strings must equal the action names sent from JavaScript; onExecute returns false for
     * any other name.
     */
    private static final String ACTION_DOWNLOAD = "downloadData";
    private static final String ACTION_DOWNLOAD_FILE = "downloadFile";
    private static final String ACTION_DOWNLOAD_DATAFROMFILES = "downloadDataFromFiles";

    private static final String ACTION_INTERRUPT_DOWNLOAD = "interruptDownload";
    private static final String PARAM_URL = "url";
    private static final String PARAM_PATH = "path";

    private static final String PARAM_METHOD = "httpMethod";
    private static final String PARAM_MODE = "mode";

    /**
     * Status codes passed as the first argument to callback, so one callback context can report
     * several stages of a single request.
     */
    private static final int START = 1;
    private static final int SUCCESS = 2;
    private static final int ERROR = 3;
    private static final int PROGRESS = 4;
    /**
     * Values of the httpMethod option; in onExecute any value other than GET_METHOD takes the POST
     * branch, which reads httpBodyFields.
     */
    public static final int GET_METHOD = 1;
    public static final int POST_METHOD = 2;


    /**
     * Last action and argument array received; every onExecute call overwrites them.
     */
    private String action;
    private JSONArray paramsJson;

    @Override
    protected void pluginInitialize() {
        // BUF_INIT_LEN is a static field, so this 16 * 1024 = 16384 initial buffer length applies
        // to every fastjson reader scanner created afterwards, not just this plugin's.
        JSONReaderScanner.BUF_INIT_LEN = 16 * 1024;
    }

    @Override
    public boolean onExecute(String action, JSONArray paramsJson, CallbackContext callbackContext) throws JSONException {
        this.action = action;
        this.paramsJson = paramsJson;

        if (ACTION_DOWNLOAD.equals(action)) {
            // downloadData arguments are [url, path, options?]; the path is made absolute, and a
            // missing options object means GET.
            String url = paramsJson.getString(0);
            String path = paramsJson.getString(1);
            path = FileUtils.getAbsolutePath(path);
            JSONObject options = paramsJson.optJSONObject(2);
            int httpMethod = options == null ? GET_METHOD : options.optInt(PARAM_METHOD, GET_METHOD);
            if (httpMethod == GET_METHOD) {
                downloadData(url, path, callbackContext, httpMethod, null, null);
            } else {
                // getJSONObject throws JSONException when httpBodyFields is absent, and that
                // exception propagates out of onExecute; headers are optional.
                JSONObject httpBodyJson = options.getJSONObject("httpBodyFields");
                JSONObject httpHeaderJson = options.optJSONObject("httpHeaderFields");
                downloadData(url, path, callbackContext, httpMethod, JSONUtils.toMap(httpBodyJson), JSONUtils.toMap(httpHeaderJson));
            }


            return true;
        }
        if (ACTION_DOWNLOAD_FILE.equals(action)) {
            // downloadFile arguments are [array of {url, path, ...}, options?]; without options,
            // mode stays 0 and the method stays GET.
            JSONArray files = paramsJson.getJSONArray(0);
            JSONObject options = paramsJson.optJSONObject(1);
            int mode = 0;
            int httpMethod = GET_METHOD;
            if (options != null) {
                mode = options.optInt(PARAM_MODE, 0);
                httpMethod = options.optInt(PARAM_METHOD, GET_METHOD);
            }
            if (httpMethod == GET_METHOD) {
                downloadFile(files, mode, callbackContext, httpMethod, null, null);
            } else {
                JSONObject httpBodyJson = options.getJSONObject("httpBodyFields");
                JSONObject httpHeaderJson = options.optJSONObject("httpHeaderFields");
                downloadFile(files, mode, callbackContext, httpMethod, JSONUtils.toMap(httpBodyJson), JSONUtils.toMap(httpHeaderJson));
            }


            return true;
        }
        if (ACTION_DOWNLOAD_DATAFROMFILES.equals(action)) {
            // Arguments are [array of file paths, database path].
            JSONArray files = paramsJson.getJSONArray(0);
            String dataBasePath = paramsJson.getString(1);
            dataBasePath = FileUtils.getAbsolutePath(dataBasePath);
            downloadDataFromFiles(files, dataBasePath, callbackContext);
            return true;
        }

        if (ACTION_INTERRUPT_DOWNLOAD.equals(action)) {
            // optLong yields 0 when the id is missing or not numeric, so 0 is passed on in that
            // case.
            long id = paramsJson.optLong(0);
            interruptDownload(id, callbackContext);
            return true;
        }

        return false;
    }

    /**
     * 停止下载队列
     */
    private void interruptDownload(long id, CallbackContext callbackContext) {
        // A null result means TransferUtils found no transfer for this id, which is reported as an
        // error; otherwise its result JSON is sent as success.
        TransferUtils.TransferResult result = TransferUtils.getInstance().interruptTransfer(id);
        if (result != null) {
            success(callbackContext, result.toJson());
        } else {
            error(callbackContext, "无法停止该下载队列。该下载队列已完成或者不存在");
        }
    }

    /**
     * 读取多个本地文件，并解析生成DB数据库文件.
     *
     * @param pathArray        需要解析的文件路径
     * @param dataBasePath     数据库文件路径
     * @param callbackContext  返回结果
     */
    private void downloadDataFromFiles(final JSONArray pathArray, final String dataBasePath, final CallbackContext callbackContext) {
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    long start = System.currentTimeMillis();
                    // START is sent before any path is checked, so JavaScript sees it even when
                    // the first file is missing.
                    callback(START, callbackContext, true);
                    List<JSONReader> jsonReaders = new ArrayList<>();
                    List<InputStream> fileStreams = new ArrayList<>();
                    List<Reader> streamReaders = new ArrayList<>();

                    // Every path is checked and opened before parsing begins, so parseMultipleJson
                    // gets one reader per file in array order; the three lists stay index-aligned
                    // for closing.
                    for (int i = 0; i < pathArray.length(); i++) {
                        String filePath = pathArray.getString(i);
                        filePath = FileUtils.getAbsolutePath(filePath);
                        // Processing stops at the first empty or nonexistent path: ERROR is sent
                        // and the method returns without parsing.
                        if (TextUtils.isEmpty(filePath) || !FileUtils.isExistFile(filePath)) {
                            callback(ERROR, callbackContext, false, getErrJson("file does not exist"));
                            for (InputStream in : fileStreams) in.close();
                            return;
                        }
                        FileInputStream fs = new FileInputStream(new File(filePath));
                        InputStreamReader inputStreamReader = new InputStreamReader(fs);
                        jsonReaders.add(new JSONReader(inputStreamReader));
                        streamReaders.add(inputStreamReader);
                        fileStreams.add(fs);
                    }
                    long readEnd = System.currentTimeMillis();
                    L.d(TAG, "read file" + (readEnd - start) + "ms");
                    // All readers are parsed into the database at dataBasePath in one call.
                    CommonDataDownloadLogic.parseMultipleJson(dataBasePath, jsonReaders);
                    // For each file, closes the JSONReader, then its InputStreamReader, then the
                    // FileInputStream: outermost wrapper first, down to the raw stream.
                    for (int i = 0; i < jsonReaders.size(); i++) {
                        JSONReader jsonReader = jsonReaders.get(i);
                        Reader streamReader = streamReaders.get(i);
                        InputStream fileStream = fileStreams.get(i);
                        jsonReader.close();
                        streamReader.close();
                        fileStream.close();
                    }
                    long closeEnd = System.currentTimeMillis();
                    L.d(TAG, "close stream" + (closeEnd - readEnd) + "ms");

                    // SUCCESS is sent only after parsing finishes and every stream is closed.
                    callback(SUCCESS, callbackContext, true);

                } catch (Exception e) {
                    // Any exception lands here, such as a JSONException from a non-string path or
                    // an IOException opening a file, and is reported as ERROR with its message.
                    L.e(TAG, "", e);
                    callback(ERROR, callbackContext, false, getErrJson(e.getMessage()));
                }
            }
        });
    }

    /**
     * 下载文件，并解析生成DB数据库文件
     *
     * @param url              请求url
     * @param dataBasePath     数据库文件路径
     * @param callbackContext  返回结果
     * @param method           请求方式
     * @param body             请求体参数
     * @param headers          请求头参数
     */
    private void downloadData(final String url, final String dataBasePath, final CallbackContext callbackContext, final int method, final Map body, final Map headers) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {

                // START is sent before the request, so JavaScript sees it even if the request
                // fails.
                callback(START, callbackContext, true);
                long start = System.currentTimeMillis();
                Response response = null;
                InputStream responseStream = null;
                Reader reader = null;
                JSONReader jsonReader = null;
                try {
                    // GET ignores the body and header maps; any other method value posts them.
                    if (method == GET_METHOD) {
                        response = OkHttpUtil.get(url);
                    } else {
                        response = OkHttpUtil.post(url, body, headers);
                    }

                    // OkHttp treats only 200–299 as successful. Other codes are reported through
                    // error() with a plain message naming the url, not through callback(ERROR).
                    // The body is closed to release the connection, and the finally block still
                    // runs after this return.
                    if (!response.isSuccessful()) {
                        L.e(TAG, "code:" + response.code());
                        error(callbackContext, "请求url错误, 请稍后重试. url:" + url);
                        if (response.body() != null) {
                            response.body().close();
                        }
                        return;
                    }

                    // The body is streamed rather than read fully into memory; parseJson consumes
                    // it as it arrives.
                    responseStream = response.body().byteStream();
                    long responseEnd = System.currentTimeMillis();
                    L.i(TAG, "downloadData request used time:" + (responseEnd - start) + "ms");

                    reader = new InputStreamReader(responseStream);
                    jsonReader = new JSONReader(reader);
                    // parseJson both parses the stream and writes the database; the returned rules
                    // are only logged.
                    CommonDataRule rules = CommonDataDownloadLogic.parseJson(dataBasePath, jsonReader);
                    L.d(TAG, "onParseComplete rules:" + rules);

                    callback(SUCCESS, callbackContext, true);

                    long parseEnd = System.currentTimeMillis();
                    L.i(TAG, "downloadData parseJson used time:" + (parseEnd - responseEnd) + "ms");
                } catch (MResponseException me) {
                    L.e(TAG, "MResponseException", me);
                    callback(ERROR, callbackContext, false, me.toJson());
                } catch (Exception e) {
                    L.e(TAG, "downloadData error:", e);
                    // Other failures send toString(), which includes the exception class name,
                    // rather than only the message.
                    callback(ERROR, callbackContext, false, getErrJson(e.toString()));

                } finally {
                    // Runs after success, failure and the early return alike. Each null check
                    // covers a failure before that object existed: if the request itself throws,
                    // all three are still null and nothing is closed.
                    L.d(TAG, "downloadData total used time: " + (System.currentTimeMillis() - start) + "ms");
                    if (jsonReader != null) {
                        jsonReader.close();
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            L.e(TAG, "downloadData close reader Exception:", e);
                        }
                    }
                    if (responseStream != null) {
                        try {
                            responseStream.close();
                        } catch (IOException e) {
                            L.e(TAG, "downloadData close Stream Exception:", e);
                        }
                    }
                }

            }
        });
    }


    /**
     * 下载多个文件
     *
     * @param args             请求url，以及保存路径
     * @param callbackContext  返回结果
     */
    private void downloadFile(final JSONArray args, final int mode, final CallbackContext callbackContext, final int method, final Map body, final Map headers) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {

                    // One FileBean is built per entry, keeping the whole entry object in params so
                    // progress and failure callbacks can send it back to JavaScript.
                    List<TransferUtils.FileBean> beans = new ArrayList<>();
                    for (int i = 0; i < args.length(); i++) {
                        JSONObject jsonObject = args.getJSONObject(i);
                        // getString throws JSONException if url or path is missing; the catch
                        // below handles it, so one bad entry stops the whole batch before any
                        // download starts.
                        String url = jsonObject.getString(PARAM_URL);
                        String path = jsonObject.getString(PARAM_PATH);
                        path = FileUtils.getAbsolutePath(path);
                        TransferUtils.FileBean bean = new TransferUtils.FileBean();
                        bean.url = url;
                        bean.localPath = path;
                        bean.params = jsonObject;
                        beans.add(bean);
                    }
                    L.d(TAG, "beans:" + beans);

                    TransferUtils.getInstance().download(beans, mode, new TransferUtils.RequestCallback() {
                        @Override
                        public void onStart(JSONObject jsonObject) {
                            L.i(TAG, "onStart...");
                            // onStart passes on the JSON object supplied by TransferUtils.
                            callback(START, callbackContext, true, jsonObject);
                        }

                        @Override
                        public void onProgress(int current, int total, TransferUtils.FileBean bean) {
                            // PROGRESS carries the file's original entry plus the current and
                            // total values reported by TransferUtils.
                            callback(PROGRESS, callbackContext, true, bean.params, current, total);
                        }

                        @Override
                        public void onComplete() {
                            // This is the only callback here that passes false as the flag; start,
                            // progress and failure all pass true.
                            callback(SUCCESS, callbackContext, false);
                        }

                        @Override
                        public void onFailure(TransferUtils.FileBean bean, int code, String errMsg) {
                            L.e(TAG, "下载失败：" + errMsg + ", obj:" + bean.params);
                            // A failed file reports its entry plus an error JSON built from the
                            // code and message, with the flag true as for progress.
                            callback(ERROR, callbackContext, true, bean.params, getErrJson(code, errMsg));

                        }
                    }, method, body, headers);
                } catch (JSONException e) {
                    // Invalid batch arguments are reported as a plain error message, not as an
                    // ERROR callback.
                    L.e(TAG, "参数不合法", e);
                    error(callbackContext, "参数不合法:" + e.getMessage());
                }

            }
        });
    }

}
