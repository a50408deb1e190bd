/*
 * Holds the plugin's shared settings store and log locations. The preferences object and both
 * folder paths are built once, when the class loads, which needs the application context to be
 * available through APPContext by then. The settings hold keys for capture level, codes, extra
 * report parameters and the current event log path. getEventLogFile keeps reusing one event log
 * until it outgrows the size limit, and getCrashLogFile makes a new file each call.
 */
package com.zalrevio.plugin.tianyan.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.APPContext;

import java.io.File;
import java.util.UUID;

import net.grandcentrix.tray.TrayPreferences;

import timber.log.Timber;

public class DataStorage {

    //缓存相关
    private static final String TIANYAN_CONFIG = "tianyan_config";
    /**
     * Created during class initialization from APPContext.get(), so first touching DataStorage
     * before that context is set would fail here.
     */
    public static final TrayPreferences sPreferences = new TrayPreferences(APPContext.get(), TIANYAN_CONFIG, 1);

    public static final String CORDOVA_VERSION = "cordova.version";

    public static final String OSS_INFO_JSON = "oss_info_json";
    public static final String LOG_PATH = "log.path";
    public static final String LOG_SIZE = "log_size";
    public static final String ZIP_COUNT = "zip_count";
    /**
     * Measured in KiB, as getEventLogFile multiplies the stored size by 1024.
     */
    public static final int DEFAULT_LOG_SIZE = 200;
    public static final int DEFAULT_ZIP_COUNT = 10;
    public static final String TIANYAN_PARAMS = "tianyan_params";

    public static final String APP_CODE = "app_code";
    public static final String PRODUCT_CODE = "product_code";
    public static final String CAPTURE_LEVEL = "capture_level";

    /**
     * 日志文件保存路径
     */
    public static final String EVENT_PATH;
    public static final String CRASH_PATH;


    static {
        //创建文件夹
        String rootPath = generateRootPath();
        Timber.d("rootPath:%s", rootPath);
        File eventLogFolder = new File(rootPath, "event_log");
        IOUtils.createFolder(eventLogFolder);
        EVENT_PATH = eventLogFolder.getPath();
        File crashLogFolder = new File(rootPath, "crash_log");
        IOUtils.createFolder(crashLogFolder);
        CRASH_PATH = crashLogFolder.getPath();
    }


    private static String generateRootPath() {
        // External app storage is preferred when it is mounted and available; otherwise the path
        // falls back to internal files under the same subfolders.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = APPContext.get().getExternalFilesDir("mysoft");
            if (file != null) {
                file = new File(file, "tianyan");
                IOUtils.createFolder(file);
                return file.getAbsolutePath();
            }
        }
        File file = new File(APPContext.get().getFilesDir(), "mysoft" + File.separator + "tianyan");
        return file.getAbsolutePath();
    }

    public static File getEventLogFile() {
        // The stored path ties successive calls to the same file, so events keep going to one log
        // until it rolls over.
        String path = sPreferences.getString(LOG_PATH, "");
        File logFile;
        if (TextUtils.isEmpty(path)) {
            logFile = new File(EVENT_PATH, UUID.randomUUID().toString() + ".txt");
            IOUtils.createFile(logFile);
        } else {
            logFile = new File(path);
        }
        long logFileMaxSize = sPreferences.getLong(LOG_SIZE, DEFAULT_LOG_SIZE);
        //判断文件是否超过最大大小
        if (logFile.length() > logFileMaxSize * 1024) {
            logFile = new File(EVENT_PATH, UUID.randomUUID().toString() + ".txt");
            IOUtils.createFile(logFile);
        }
        // The new path is stored whenever it differs from the stored one, so the next call picks
        // it up.
        if (!logFile.getPath().equals(path)) {
            //同步文件路径
            DataStorage.sPreferences.put(DataStorage.LOG_PATH, logFile.getPath());
        }
        return logFile;
    }

    public static File getCrashLogFile() {
        // The UUID name makes each crash file unique, and the prefix from LogUpload marks it as a
        // crash log.
        File logFile = new File(CRASH_PATH, LogUpload.CRASH_LOG_FILE_PREFIX + UUID.randomUUID().toString() + ".crash");
        IOUtils.createFile(logFile);
        return logFile;
    }

    /**
     * String values stored under CAPTURE_LEVEL; the crash path accepts only ALL and CRASH.
     */
    public static class CaptureLevel {
        public static final String NONE = "none";
        public static final String ALL = "all";
        public static final String CRASH = "crash";
        public static final String EVENT = "event";
    }

}
