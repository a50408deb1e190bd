/*
 * Collects crash and event log files from local storage and uploads them to object storage with
 * short-lived STS credentials. trigger checks the network and the stored app and product codes,
 * and reads the capture level. It then queues each ready crash file and event zip as a parallel
 * task, and packs loose .txt event files into zips on serial tasks. execute reuses cached
 * credentials from preferences while they have not expired; otherwise it requests new ones with an
 * HmacSHA1-signed query and caches the result. uploadOSS puts each file under the app log path and
 * deletes it locally once putObject returns.
 */
package com.zalrevio.plugin.tianyan.utils;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.lzy.okgo.OkGo;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.plugin.tianyan.bean.OSSInfo;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import okhttp3.Response;

import timber.log.Timber;

public class LogUpload {
    /**
     * Used for both the HMAC key bytes and the query bytes, so the signature is computed over
     * UTF-8 text.
     */
    private static final Charset ENCODING = Charset.forName("UTF-8");
    //日志文件名前缀
    public static final String CRASH_LOG_FILE_PREFIX = "crash_log_";
    /**
     * The same prefix is used to name new zips and to pick up ready zips, so a zip whose upload
     * failed is found again on the next trigger.
     */
    public static final String EVENT_LOG_FILE_PREFIX = "event_log_";

    /**
     * Reads credential expiration strings of the form yyyy-MM-ddTHH:mm:ssZ. The T and Z are
     * literal text, and the time zone is fixed to UTC so the parsed instant matches the server's
     * clock.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.CHINA) {
        {
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    };

    /**
     * Key for the HmacSHA1 signature appended to the credential request query.
     */
    private static final String ENCRYPT_KEY = "YOUR_ENCRYPT_KEY";
    /**
     * Base address of the credential request; it ends in '?', so the signed query is concatenated
     * directly.
     */
    private static final String GET_OSS_INFO = "https://sts.example/api/sts/app-log?";
    private static final String MAC_NAME = "HmacSHA1";

    /**
     * Deflate at normal level, shared by every event batch zip built in trigger.
     */
    private static final ZipParameters ZIP_PARAMETERS = new ZipParameters() {
        {
            setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        }
    };

    /**
     * Returns at once when there is no network or either code is empty. All reading, zipping and
     * uploading happens later on LogExecutor tasks, so callers get no result.
     */
    public static void trigger(final Context context) {
        if (!SystemHelper.isNetworkValid(context)) {
            Timber.d("网络不可用，等待下一次处理");
            return;
        }
        final String appCode = DataStorage.sPreferences.getString(DataStorage.APP_CODE, "");
        final String productCode = DataStorage.sPreferences.getString(DataStorage.PRODUCT_CODE, "");
        if (TextUtils.isEmpty(appCode) || TextUtils.isEmpty(productCode)) {
            Timber.e("appCode、productCode为空时不处理");
            return;
        }
        // An unset level means ALL, so both crash and event logs are submitted. A value matching
        // none of ALL, CRASH or EVENT disables both.
        final String level = DataStorage.sPreferences.getString(DataStorage.CAPTURE_LEVEL, DataStorage.CaptureLevel.ALL);
        boolean isSubmitCrash = DataStorage.CaptureLevel.ALL.equals(level) || DataStorage.CaptureLevel.CRASH.equals(level);
        boolean isSubmitEvent = DataStorage.CaptureLevel.ALL.equals(level) || DataStorage.CaptureLevel.EVENT.equals(level);
        File crashDir = new File(DataStorage.CRASH_PATH);
        if (isSubmitCrash && crashDir.isDirectory()) {
            //捕获崩溃日志上传
            File[] files = crashDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String name = pathname.getName();
                    // The length check skips files of 10 bytes or less, so empty or barely written
                    // crash files stay on disk.
                    return name.startsWith(CRASH_LOG_FILE_PREFIX) && name.endsWith(".crash") && pathname.length() > 10;
                }
            });
            // Each crash file gets its own parallel task, so uploads run concurrently and share
            // only the synchronized date parsing in execute.
            for (final File file : files) {
                LogExecutor.submitParallelTask(new Runnable() {
                    @Override
                    public void run() {
                        LogUpload.execute(context, file, appCode, productCode);
                    }
                });
            }
        }
        File eventDir = new File(DataStorage.EVENT_PATH);
        if (isSubmitEvent && eventDir.isDirectory()) {
            File[] files = eventDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String name = pathname.getName();
                    // These are zips built by earlier batches that are still present, because
                    // uploadOSS deletes a file only after a successful put.
                    return name.startsWith(EVENT_LOG_FILE_PREFIX) && name.endsWith(".zip") && pathname.length() > 10;
                }
            });
            for (final File file : files) {
                LogExecutor.submitParallelTask(new Runnable() {
                    @Override
                    public void run() {
                        LogUpload.execute(context, file, appCode, productCode);
                    }
                });
            }
            //上传并删除txt
            files = eventDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().endsWith(".txt") && pathname.length() > 10;
                }
            });
            List<List<File>> groups = new ArrayList<>();
            long zipCount = DataStorage.sPreferences.getLong(DataStorage.ZIP_COUNT, DataStorage.DEFAULT_ZIP_COUNT);
            List<File> group = null;
            // Example with zipCount 3 and 7 files: i=2 closes group [0,1,2] and i=5 closes
            // [3,4,5]. File 6 stays open in group and is added after the loop, giving three
            // batches.
            for (int i = 0; i < files.length; i++) {
                if ((i + 1) % zipCount == 0) {//每zipCount条记录生成一条zip上传
                    if (group == null) {
                        group = new ArrayList<>();
                    }
                    group.add(files[i]);
                    groups.add(group);
                    group = null;
                } else {
                    if (group == null) {
                        group = new ArrayList<>();
                    }
                    group.add(files[i]);
                }
            }
            // Keeps the trailing partial batch, which holds fewer than zipCount files.
            if (group != null) {
                groups.add(group);
            }
            if (!groups.isEmpty()) {
                // The stored LOG_PATH entry is removed as soon as at least one batch exists,
                // before any zip is built.
                DataStorage.sPreferences.remove(DataStorage.LOG_PATH);
            }
            for (final List<File> batch : groups) {
                // Serial tasks build the zips one batch at a time. Each batch's upload runs inside
                // the same task, before the next batch starts.
                LogExecutor.submitSerialTask(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A random UUID keeps batch zip names distinct. The prefix and .zip
                            // suffix match the filter above, so an unsent zip is retried on a
                            // later trigger.
                            String zipName = EVENT_LOG_FILE_PREFIX + UUID.randomUUID().toString() + ".zip";
                            File zipFile = new File(DataStorage.EVENT_PATH, zipName);
                            ZipFile zip = new ZipFile(zipFile);
                            zip.addFiles((ArrayList<File>) batch, ZIP_PARAMETERS);
                            // Source .txt files are deleted once they are in the zip, whether or
                            // not the upload below succeeds; the zip itself carries the retry.
                            for (File file : batch) {
                                boolean deleted = file.delete();
                                Timber.d("%s%s", file.getPath(), deleted ? "已删除" : "删除失败");
                            }
                            LogUpload.execute(context, zipFile, appCode, productCode);
                        } catch (ZipException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }


    /**
     * Cached credentials are used only if the cached JSON parses, has credentials, and has an
     * expiration strictly later than now. An empty cache, an expired time or a parse failure all
     * fall through to a fresh request.
     */
    public static void execute(Context context, File file, String appCode, String productCode) {
        /*
        1、获取OSS临时秘钥信息
        2、上传文件到OSS
         */
        String ossInfoJson = DataStorage.sPreferences.getString(DataStorage.OSS_INFO_JSON, "");
        if (!TextUtils.isEmpty(ossInfoJson)) {
            OSSInfo.DataBean ossInfoDataBean = GsonInit.fromJson(ossInfoJson, OSSInfo.DataBean.class);
            if (ossInfoDataBean != null) {
                OSSInfo.DataBean.CredentialsBean credentialsBean = ossInfoDataBean.getCredentials();
                if (credentialsBean != null) {
                    try {
                        long currentTimeMillis = System.currentTimeMillis();
                        Date date;
                        // The parallel upload threads share one SimpleDateFormat, which is not thread-safe.
                        synchronized (DATE_FORMAT) {
                            date = DATE_FORMAT.parse(credentialsBean.getExpiration());
                        }
                        long expirationTimeMillis = date.getTime();
                        if (expirationTimeMillis > currentTimeMillis) {
                            uploadOSS(context, ossInfoDataBean, file);
                            // Returning here skips the credential request entirely while the cache
                            // is valid.
                            return;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        //重新请求ossInfo
        String query = String.format(Locale.ENGLISH, "app_code=%s&product_code=%s&timestamp=%s", appCode, productCode, System.currentTimeMillis() / 1000);
        try {
            Mac mac = Mac.getInstance(MAC_NAME);
            SecretKeySpec secretKeySpec = new SecretKeySpec(ENCRYPT_KEY.getBytes(ENCODING), MAC_NAME);
            mac.init(secretKeySpec);
            // HmacSHA1 yields 20 bytes; %02x turns each byte into two lowercase hex digits, giving
            // a 40-character signature.
            byte[] digest = mac.doFinal(query.getBytes(ENCODING));
            if (digest != null) {
                Formatter formatter = new Formatter();
                for (byte b : digest) {
                    formatter.format("%02x", b);
                }
                String signature = formatter.toString();
                // If either exception below is thrown, query keeps no signature parameter and the
                // request is still sent.
                query = query + "&signature=" + signature;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        try {
            // A blocking call, so execute must run off the main thread, as it does on LogExecutor
            // tasks.
            Response response = OkGo.get(GET_OSS_INFO + query).execute();
            if (response.isSuccessful()) {
                OSSInfo ossInfo = GsonInit.fromJson(response.body().string(), OSSInfo.class);
                if (ossInfo.isResult()) {
                    OSSInfo.DataBean data = ossInfo.getData();
                    // Caches only the data part, in the same shape that the fast path above parses
                    // back into OSSInfo.DataBean.
                    DataStorage.sPreferences.put(DataStorage.OSS_INFO_JSON, GsonInit.toJson(data));
                    uploadOSS(context, data, file);
                } else {
                    Timber.e("message:%s", ossInfo.getMsg());
                }
            } else {
                Timber.e("code:%s,message:%s", response.code(), response.message());
                response.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a new client for every file from the given credentials and endpoint. Missing data or
     * credentials only log an error, and the file stays in place.
     */
    public static void uploadOSS(Context context, OSSInfo.DataBean ossInfo, File file) {
        if (ossInfo != null && ossInfo.getCredentials() != null) {
            OSSInfo.DataBean.CredentialsBean credentials = ossInfo.getCredentials();
            OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(credentials.getAccessKeyId(), credentials.getAccessKeySecret(), credentials.getSecurityToken());

            // 30-second connect and socket timeouts, up to 10 concurrent requests, and 2 retries
            // after a failed request.
            ClientConfiguration conf = new ClientConfiguration() {{
                setConnectionTimeout(30000); // 连接超时
                setSocketTimeout(30000); // socket超时
                setMaxConcurrentRequest(10); // 最大并发请求数
                setMaxErrorRetry(2); // 失败后最大重试次数
            }};
            // endpoint是一个OSS区域地址
            OSSClient oss = new OSSClient(context, ossInfo.getEndpoint(), credentialProvider, conf);
            try {
                // The object key is app_log_oss_path + "/" + file name; for example, path logs and
                // file crash_log_a.crash give logs/crash_log_a.crash. putObject is the blocking
                // form.
                PutObjectRequest put = new PutObjectRequest(ossInfo.getBucket(), ossInfo.getApp_log_oss_path() + "/" + file.getName(), file.getPath());
                oss.putObject(put);
                // Deletion happens only after putObject returns. Either exception skips it, so the
                // file is picked up again by a later trigger.
                boolean deleted = file.delete();
                Timber.d("%s%s删除", file.getName(), deleted ? "已" : "未");
            } catch (ClientException e) {
                // 本地异常如网络异常等
                e.printStackTrace();
                Timber.e("ClientException:%s", e.getMessage());
            } catch (ServiceException e) {
                // 服务异常
                e.printStackTrace();
                Timber.e("ServiceException:%s", e.getMessage());
            }
        } else {
            Timber.e("oss参数为空");
        }
    }
}
