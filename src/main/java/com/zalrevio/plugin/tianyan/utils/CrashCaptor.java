/*
 * Installs a process-wide uncaught-exception handler that hands each crash to an IntentService,
 * keeping any handler that was already installed so it still runs after ours. The service, on its
 * worker thread, checks the stored capture level and builds a JSON report from device and crash
 * data via DataSource. It writes that report to a fresh crash file from DataStorage and passes the
 * file to LogUpload when app and product codes are stored. When the service is destroyed it kills
 * the current process.
 */
package com.zalrevio.plugin.tianyan.utils;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import androidx.annotation.Nullable;
import android.text.TextUtils;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.plugin.tianyan.bean.CrashInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

import timber.log.Timber;

public class CrashCaptor {

    public static void init(Application application) {
        // The existing default handler is read before it is replaced so the wrapper can forward to
        // it; each call to init adds one more layer around whatever is installed.
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        //cache pre
        Thread.setDefaultUncaughtExceptionHandler(currentHandler == null ? new ExceptionHandler(application) : new HandlerWrapper(currentHandler, new ExceptionHandler(application)));
    }

    private static class ExceptionHandler implements Thread.UncaughtExceptionHandler {
        private Application application;

        private ExceptionHandler(Application application) {
            this.application = application;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Only requests the service start; the Throwable travels as a Serializable intent
            // extra and is handled later on the service's worker thread.
            CrashTimelyUploadService.start(this.application, e);
        }
    }


    private static final class HandlerWrapper implements Thread.UncaughtExceptionHandler {

        private final Thread.UncaughtExceptionHandler base;
        private final ExceptionHandler handler;

        private HandlerWrapper(Thread.UncaughtExceptionHandler base, ExceptionHandler handler) {
            this.base = base;
            this.handler = handler;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Our handler runs first so the service start is requested before the previous handler
            // gets control of the crash.
            handler.uncaughtException(t, e);
            base.uncaughtException(t, e);
        }
    }


    public static class CrashTimelyUploadService extends IntentService {

        private static final String CRASH_ERROR = "crash_error";

        public static void start(Context context, Throwable error) {
            Intent intent = new Intent(context, CrashTimelyUploadService.class);
            // Throwable implements Serializable, so the putExtra overload for Serializable values
            // is used here.
            intent.putExtra(CRASH_ERROR, error);
            context.startService(intent);
        }

        public CrashTimelyUploadService() {
            super("crash_upload_service");
        }

        @Override
        protected void onHandleIntent(@Nullable Intent intent) {
            if (intent == null) {
                return;
            }
            // Reads back the Throwable that start stored under the same key.
            Throwable e = (Throwable) intent.getSerializableExtra(CRASH_ERROR);
            //获取日志数据
            Timber.e(e);
            // The level defaults to ALL when nothing is stored; only ALL and CRASH continue, so
            // NONE, EVENT or any other value returns before anything is written.
            String crashCaptureLevel = DataStorage.sPreferences.getString(DataStorage.CAPTURE_LEVEL, DataStorage.CaptureLevel.ALL);
            if (!DataStorage.CaptureLevel.ALL.equals(crashCaptureLevel) && !DataStorage.CaptureLevel.CRASH.equals(crashCaptureLevel)) {
                Timber.d("当前日志采集等级为:%s, 不支持写入", crashCaptureLevel);
                return;
            }
            CrashInfo crashInfo = DataSource.getCrashInfo(e);
            JSONObject data = DataSource.getReportInfo(DataSource.getDeviceInfo(this), crashInfo);
            // A null report means the Gson output could not be parsed into a JSONObject, so no
            // file is written.
            if (data == null) {
                return;
            }
            String dataString = data.toString();
            // Each crash gets its own newly created file, so earlier reports are not overwritten.
            File targetFile = DataStorage.getCrashLogFile();
            FileWriter fileWriter = null;
            try {
                fileWriter = new FileWriter(targetFile);
                fileWriter.write(dataString);
            } catch (IOException ioException) {
                // A failed write is only printed; the length check below then decides whether
                // anything is uploaded.
                ioException.printStackTrace();
            } finally {
                IOUtils.closeQuietly(fileWriter);
            }
            // An empty file means the write failed or wrote nothing; the file is left in place and
            // not uploaded.
            if (targetFile.length() <= 0) {
                return;
            }
            String appCode = DataStorage.sPreferences.getString(DataStorage.APP_CODE, "");
            String productCode = DataStorage.sPreferences.getString(DataStorage.PRODUCT_CODE, "");
            // Without both codes the written crash file stays on disk and is not uploaded.
            if (TextUtils.isEmpty(appCode) || TextUtils.isEmpty(productCode)) {
                Timber.e("appCode、productCode为空时不处理");
                return;
            }
            LogUpload.execute(this, targetFile, appCode, productCode);
        }

        @Override
        public void onDestroy() {
            Timber.d("onDestroy");
            super.onDestroy();
            // Runs after the IntentService stops itself once its intent is handled, ending the
            // process this service runs in.
            Process.killProcess(Process.myPid());
        }
    }

}
