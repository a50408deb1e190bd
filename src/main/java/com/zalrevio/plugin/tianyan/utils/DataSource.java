/*
 * Gathers the data for a crash report. getCrashInfo turns a Throwable into time, type, message and
 * stack frames, and getDeviceInfo samples build, network, memory and storage state from a Context.
 * getReportInfo serializes both through Gson into one JSONObject and merges in extra parameters
 * kept in DataStorage preferences. CrashCaptor's service calls them in that order, and none of
 * them keep state between calls.
 */
package com.zalrevio.plugin.tianyan.utils;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT;
import static android.telephony.TelephonyManager.NETWORK_TYPE_CDMA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EDGE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B;
import static android.telephony.TelephonyManager.NETWORK_TYPE_GPRS;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_IDEN;
import static android.telephony.TelephonyManager.NETWORK_TYPE_LTE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_UMTS;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.TextUtils;

import com.mcxiaoke.packer.helper.PackerNg;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.plugin.tianyan.bean.CrashInfo;
import com.zalrevio.plugin.tianyan.bean.DeviceInfo;
import com.zalrevio.plugin.tianyan.bean.ReportInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSource {

    @NonNull
    public static CrashInfo getCrashInfo(Throwable e) {
        CrashInfo info = new CrashInfo();
        info.setCapturedTime(System.currentTimeMillis());
        // getCanonicalName returns null for anonymous and local classes, so the type can be null
        // for such exceptions.
        info.setExceptionType(e.getClass().getCanonicalName());
        info.setExceptionReason(e.getMessage());
        StackTraceElement[] traceElements = e.getStackTrace();
        if (traceElements != null) {
            List<String> traceFrames = new ArrayList<>();
            // Each frame is stored as its toString form, such as the class, method, file and line
            // of that frame.
            for (StackTraceElement element : traceElements) {
                traceFrames.add(element.toString());
            }
            info.setTraceFrames(traceFrames);
        }
        return info;
    }


    @SuppressLint("MissingPermission")
    @NonNull
    public static DeviceInfo getDeviceInfo(Context context) {
        DeviceInfo info = new DeviceInfo();
        //是否root
        info.setIsRoot(Root.ON ? 1 : 0);
        //cpu
        StringBuilder builder = new StringBuilder();
        // Strictly greater than LOLLIPOP, so API 21 itself takes the older CPU_ABI branch.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            for (String abi : Build.SUPPORTED_ABIS) {
                builder.append(abi).append(",");
            }
            // Drops the trailing comma, so ABIs arm64-v8a and armeabi-v7a give
            // "arm64-v8a,armeabi-v7a"; with no ABIs the string stays empty.
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
        } else {
            // Both fields are joined even when CPU_ABI2 is empty, which yields a value ending in a
            // comma.
            builder.append(Build.CPU_ABI).append(",").append(Build.CPU_ABI2);
        }
        info.setCpu(builder.toString());
        //渠道号
        info.setChannel(PackerNg.getChannel(context));
        //包名
        info.setApplicationId(context.getPackageName());
        //versionName
        info.setVersion(SystemHelper.getVersionName(context));
        //cordova框架版本号
        info.setFrameworkVersion(DataStorage.sPreferences.getString(DataStorage.CORDOVA_VERSION, ""));
        //旋转方向
        Configuration configuration = context.getResources().getConfiguration();
        int orientation = configuration.orientation;
        // Orientations other than landscape and portrait leave the field unset.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            info.setOrientation("landscape");
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            info.setOrientation("portrait");
        }
        //网络状态
        ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Network is recorded only for a connected active network; otherwise the field is left
            // unset.
            if (networkInfo != null && networkInfo.isConnected()) {
                String networkType = null;
                // Connection types other than Wi-Fi and mobile keep networkType null, which is
                // then set as null.
                if (networkInfo.getType() == TYPE_WIFI) {
                    networkType = "WIFI";
                } else if (networkInfo.getType() == TYPE_MOBILE) {
                    switch (networkInfo.getSubtype()) {
                        case NETWORK_TYPE_1xRTT:
                        case NETWORK_TYPE_GPRS:
                        case NETWORK_TYPE_CDMA:
                        case NETWORK_TYPE_EDGE:
                        case NETWORK_TYPE_IDEN:
                            networkType = "2G";
                            break;
                        case NETWORK_TYPE_LTE:
                            networkType = "4G";
                            break;
                        case NETWORK_TYPE_UMTS:
                        case NETWORK_TYPE_EVDO_0:
                        case NETWORK_TYPE_EVDO_A:
                        case NETWORK_TYPE_HSDPA:
                        case NETWORK_TYPE_HSUPA:
                        case NETWORK_TYPE_HSPA:
                        case NETWORK_TYPE_EVDO_B:
                        case NETWORK_TYPE_EHRPD:
                        case NETWORK_TYPE_HSPAP:
                            networkType = "3G";
                            break;
                        // Unlisted mobile subtypes fall back to the subtype name: the three named
                        // 3G technologies map to "3G", and any other name is stored as reported.
                        default:
                            String subtypeName = networkInfo.getSubtypeName();
                            if ("TD-SCDMA".equals(subtypeName) || "WCDMA".equals(subtypeName) || "CDMA2000".equals(subtypeName)) {
                                networkType = "3G";
                            } else {
                                networkType = subtypeName;
                            }
                            break;
                    }
                }
                info.setNetwork(networkType);
            }
        }
        //可用内存
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            // Bytes are converted to MiB by integer division, so 3,221,225,472 available bytes
            // become 3072.
            info.setAvailableRam(memoryInfo.availMem / 1024 / 1024);
        }
        //剩余存储
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long blockSize = statFs.getBlockSizeLong();
            long availableBlocks = statFs.getAvailableBlocksLong();
            // Free bytes are block size times available blocks, truncated to MiB; 4096 × 262,144 =
            // 1,073,741,824 bytes gives 1024.
            info.setAvailableRom(blockSize * availableBlocks / 1024 / 1024);
        }
        info.setManufacturer(Build.MANUFACTURER);
        info.setModel(Build.MODEL);
        return info;
    }

    /**
     * Returns null only when the Gson output cannot be parsed, so callers must check before
     * writing.
     */
    @Nullable
    public static JSONObject getReportInfo(DeviceInfo deviceInfo, CrashInfo crashInfo) {
        ReportInfo reportInfo = new ReportInfo(deviceInfo);
        reportInfo.setCrashInfo(crashInfo);
        JSONObject data = null;
        try {
            data = new JSONObject(GsonInit.toJson(reportInfo));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String tianyanParams = DataStorage.sPreferences.getString(DataStorage.TIANYAN_PARAMS, "");
        // Extra parameters are merged only when a report exists and a non-empty parameter string
        // is stored.
        if (data != null && !TextUtils.isEmpty(tianyanParams)) {
            try {
                // If the stored string is not valid JSON, the exception is printed and the report
                // is returned without any extra keys.
                JSONObject jsonObject = new JSONObject(tianyanParams);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Extra keys go to the top level and replace report fields of the same name,
                    // such as "crash".
                    data.put(key, jsonObject.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }
}
