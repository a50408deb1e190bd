/*
 * Serves JavaScript calls for log collection, keeping settings in the shared
 * DataStorage.sPreferences store. Appending an event log line is done as a LogExecutor task, but
 * only while the stored capture level is ALL or EVENT. The other actions save config codes, the
 * capture level and numeric limits, or return a JSON summary of device information from
 * DataSource. Each resume calls LogUpload.trigger. After each page load the page's cordova.version
 * is stored for later use.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.plugin.tianyan.bean.DeviceInfo;
import com.zalrevio.plugin.tianyan.utils.DataSource;
import com.zalrevio.plugin.tianyan.utils.DataStorage;
import com.zalrevio.plugin.tianyan.utils.LogExecutor;
import com.zalrevio.plugin.tianyan.utils.LogUpload;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TianyanPlugin extends BaseCordovaPlugin {
    @Override
    protected boolean onExecute(String action, JSONArray params, CallbackWrapper callback) throws JSONException {
        Action act;
        try {
            // The action string must match an Action constant exactly; any other name is printed
            // and reported by returning false.
            act = Action.valueOf(action);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }

        switch (act) {
            case writeToFile:
                // Work runs as a LogExecutor task, so the callback is answered from that task and
                // not before onExecute returns.
                LogExecutor.submitSerialTask(new Runnable() {
                    @Override
                    public void run() {
                        // An unset level counts as ALL; CRASH and NONE both make the write fail
                        // with code -1.
                        String captureLevel = DataStorage.sPreferences.getString(
                                DataStorage.CAPTURE_LEVEL,
                                DataStorage.CaptureLevel.ALL);
                        if (!DataStorage.CaptureLevel.ALL.equals(captureLevel) &&
                            !DataStorage.CaptureLevel.EVENT.equals(captureLevel)) {
                            callback.error(-1, "当前日志采集等级为：" + captureLevel + ", 不支持写入");
                            return;
                        }

                        String log = params.optString(0, "");
                        // A JSON null in the array comes back from optString as the text "null",
                        // so it is rejected along with a missing or empty entry.
                        if (TextUtils.isEmpty(log) || "null".equals(log)) {
                            callback.error(-1, "log不能为空");
                            return;
                        }

                        FileWriter fileWriter = null;
                        try {
                            File eventLogFile = DataStorage.getEventLogFile();
                            // The file is opened in append mode and each log gets its own newline,
                            // so earlier lines are kept.
                            fileWriter = new FileWriter(eventLogFile, true);
                            fileWriter.write(log + "\n");
                            callback.success();

                        } catch (IOException e) {
                            e.printStackTrace();
                            callback.error(-1, e.getMessage());

                        } finally {
                            // The writer is closed whether or not the write succeeded.
                            IOUtils.closeQuietly(fileWriter);
                        }
                    }
                });
                break;
            case setConfigParams:
                JSONObject config = params.optJSONObject(0);
                if (config == null) {
                    callback.error(-1, "config不能为空");
                    break;
                }

                // A present "a" replaces the stored app code and removes OSS_INFO_JSON; a missing
                // "a" makes getString throw and instead copies the stored code into config.
                try {
                    String appCode = config.getString("a");
                    DataStorage.sPreferences.put(DataStorage.APP_CODE, appCode);
                    DataStorage.sPreferences.remove(DataStorage.OSS_INFO_JSON);
                } catch (JSONException e) {
                    String appCode = DataStorage.sPreferences.getString(DataStorage.APP_CODE, "");
                    if (!TextUtils.isEmpty(appCode)) {
                        config.put("a", appCode);
                    }
                }

                // Example: config {"p":"x"} with stored app code "A1" saves PRODUCT_CODE "x",
                // removes OSS_INFO_JSON, and stores params {"p":"x","a":"A1"}.
                try {
                    String productCode = config.getString("p");
                    DataStorage.sPreferences.put(DataStorage.PRODUCT_CODE, productCode);
                    DataStorage.sPreferences.remove(DataStorage.OSS_INFO_JSON);
                } catch (JSONException e) {
                    String productCode = DataStorage.sPreferences.getString(DataStorage.PRODUCT_CODE, "");
                    if (!TextUtils.isEmpty(productCode)) {
                        config.put("p", productCode);
                    }
                }

                // The whole config, with any filled-in codes, is saved as a JSON string.
                DataStorage.sPreferences.put(DataStorage.TIANYAN_PARAMS, config.toString());
                callback.success();
                break;
            case getBasicInformation:
                // Runs on the calling thread and returns a flat object whose keys are fixed here.
                DeviceInfo deviceInfo = DataSource.getDeviceInfo(activity);

                JSONObject result = new JSONObject();
                result.put("m_is_root", deviceInfo.getIsRoot());
                result.put("m_cpu_architectures", deviceInfo.getCpu());
                result.put("m_app_channel", deviceInfo.getChannel());
                result.put("m_app_id", deviceInfo.getApplicationId());
                result.put("m_app_version", deviceInfo.getVersion());
                result.put("m_app_framework_version", deviceInfo.getFrameworkVersion());
                result.put("device_orientation", deviceInfo.getOrientation());
                result.put("network", deviceInfo.getNetwork());
                result.put("m_available_ram", deviceInfo.getAvailableRam());
                result.put("m_available_rom", deviceInfo.getAvailableRom());
                result.put("device_manufacturer", deviceInfo.getManufacturer());
                result.put("device_model", deviceInfo.getModel());
                callback.success(result);
                break;
            case setLogCollectionLevel:
                // A missing argument gives "", which matches no level and so fails.
                String level = params.optString(0);
                switch (level) {
                    case DataStorage.CaptureLevel.ALL:
                    case DataStorage.CaptureLevel.CRASH:
                    case DataStorage.CaptureLevel.EVENT:
                    case DataStorage.CaptureLevel.NONE:
                        DataStorage.sPreferences.put(DataStorage.CAPTURE_LEVEL, level);
                        callback.success();
                        break;
                    default:
                        callback.error(-1, "采集级别设置错误");
                        break;
                }
                break;
            case setLogMaxSize:
                long size;
                try {
                    // getLong throws when the entry is missing or cannot be read as a number,
                    // which is answered with code -1.
                    size = params.getLong(0);
                } catch (JSONException e) {
                    callback.error(-1, "参数不合法");
                    break;
                }

                // Zero and negative sizes are refused, so a stored LOG_SIZE is always positive.
                if (size <= 0) {
                    callback.error(-1, "日志文件大小必须大于0");
                    break;
                }

                DataStorage.sPreferences.put(DataStorage.LOG_SIZE, size);
                callback.success();
                break;
            case setCompressionNumber:
                long number;
                try {
                    // Same parsing as setLogMaxSize; the count is kept as a long under ZIP_COUNT.
                    number = params.getLong(0);
                } catch (JSONException e) {
                    callback.error(-1, "参数不合法");
                    break;
                }

                // Only counts of 1 or more are stored.
                if (number <= 0) {
                    callback.error(-1, "压缩个数必须大于0");
                    break;
                }

                DataStorage.sPreferences.put(DataStorage.ZIP_COUNT, number);
                callback.success();
                break;
        }

        return true;
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // Runs on every resume, including returns from other apps.
        LogUpload.trigger(activity);
    }

    @Override
    public Object onMessage(String id, Object data) {
        if ("onPageFinished".equals(id)) {
            // evaluateJavascript returns the value JSON-encoded, so the surrounding quotes are
            // stripped before saving; an undefined value comes back as the text "null".
            webView.getEngine().evaluateJavascript("cordova.version", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    DataStorage.sPreferences.put(DataStorage.CORDOVA_VERSION,
                            value.replaceAll("\"", ""));
                }
            });
        }

        // The message is always passed on to the base class, whatever its id.
        return super.onMessage(id, data);
    }

    /**
     * Constant names are the action strings that onExecute accepts.
     */
    private enum Action {
        /**
         * 将日志写到文件
         */
        writeToFile,
        /**
         * 设置配置参数
         */
        setConfigParams,
        /**
         * 获取基础信息
         */
        getBasicInformation,
        /**
         * 设置日志采集等级
         */
        setLogCollectionLevel,
        /**
         * 设置日志文件最大大小
         */
        setLogMaxSize,
        /**
         * 采集文件压缩个数
         */
        setCompressionNumber
    }
}
