/*
 * Device checks for a host plugin: a RAM snapshot and the per-app heap class from ActivityManager,
 * total and free external storage from StatFs, and a root check. isRoot first looks for an su
 * binary in fixed directories, then asks which. executeCommand runs a command and gathers its
 * standard output, returning null on failure. DeviceInfo is a plain holder whose public fields
 * callers fill, with JSON and string forms.
 */
package com.zalrevio.plugin.mutils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.zalrevio.core.L;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoUtils {
    private static final String TAG = "DeviceInfoUtils";

    /**
     * Each call fills a fresh MemoryInfo, so the values are a snapshot taken at call time.
     */
    public static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * memoryClass is the approximate heap limit for this app, in megabytes.
     */
    public static int getMemoryClass(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.getMemoryClass();
    }

    /**
     * Returns {total, available} in bytes, both 0 unless storage is mounted. The block counts are
     * held in long variables, so each product is computed in long; for example, 4096-byte blocks ×
     * 1,000,000 blocks gives 4,096,000,000 bytes without int overflow.
     */
    public static long[] getSDcardInfo() {
        long[] sdCardInfo = new long[2];
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            //StatFs 看文件系统空间使用情况
            StatFs sf = new StatFs(sdcardDir.getPath());
            //Block 的 size
            long blockSize = sf.getBlockSize();
            //获取所有数据块数
            long allBlocks = sf.getBlockCount();
            //可用的 Block 的数量
            long availableBlocks = sf.getAvailableBlocks();

            //剩余空间
            sdCardInfo[1] = availableBlocks * blockSize;
            //总空间
            sdCardInfo[0] = allBlocks * blockSize;
        }
        return sdCardInfo;
    }

    /**
     * The file-existence check runs first so a process is spawned only when it finds nothing. The
     * elapsed time is logged only when both checks fail.
     */
    public static boolean isRoot() {
        long time = System.currentTimeMillis();
        if (checkRootPathSU())
            return true;
        if (checkRootWhichSU())
            return true;
        L.i(TAG, "isRoot() cost time=" + (System.currentTimeMillis() - time) + "ms");
        return false;
    }

    /**
     * Stops at the first of the five directories that holds an "su" file. An exception from the
     * file checks is logged and treated as not found.
     */
    private static boolean checkRootPathSU() {
        String[] paths = new String[]{"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};
        try {
            for (String path : paths) {
                File file = new File(path + "su");
                if (file.exists()) {
                    L.i(TAG, "find su in : " + path);
                    return true;
                }
            }
        } catch (Exception e) {
            L.e(TAG, "", e);
        }
        return false;
    }

    /**
     * Runs which by absolute path and reports root only if it prints at least one line. A null
     * result, meaning the command could not run or be read, or an empty result both give false.
     */
    private static boolean checkRootWhichSU() {
        ArrayList<String> output = executeCommand(new String[]{"/system/xbin/which", "su"}, false);
        if (output != null && !output.isEmpty()) {
            L.i(TAG, "checkRootWhichSU=" + output.toString());
            return true;
        }
        L.i(TAG, "checkRootWhichSU=null");
        return false;
    }

    private synchronized static boolean checkGetRootAuth() {
        ArrayList<String> output = executeCommand(new String[]{"su"}, true);
        if (output != null) {
            L.i(TAG, "checkGetRootAuth=" + output.toString());
            return true;
        }
        L.i(TAG, "checkGetRootAuth=null");
        return false;
    }

    /* Runs a command and returns its output lines, or null when running or reading it fails. */
    public static ArrayList<String> executeCommand(String[] shellCmd, boolean needOsExit) {
        // Reads only standard output, line by line, until the process closes it. A command that
        // prints nothing yields an empty list rather than null, and null means exec or reading
        // failed.
        String line;
        ArrayList<String> fullResponse = new ArrayList<>();
        Process process;
        try {
            process = Runtime.getRuntime().exec(shellCmd);
        } catch (Exception e) {
            return null;
        }
        DataOutputStream out = null;
        try {
            // Sending "exit" lets an interactive shell such as su quit, which closes its output so
            // readLine can reach end of stream instead of waiting on input.
            if (needOsExit) {
                out = new DataOutputStream(process.getOutputStream());
                out.writeBytes("exit\n");
                out.flush();
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((line = in.readLine()) != null) {
                fullResponse.add(line);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {

                }
            }
            // The process is destroyed on both success and failure once reading stops.
            if (process != null) {
                process.destroy();
            }
        }
        return fullResponse;
    }

    /**
     * Mutable result holder. toJson writes all six fields, and a null cpuType is omitted because
     * org.json's put removes keys with null values.
     */
    public static class DeviceInfo {
        public long memorySize;//RAM
        public long availableMemorySize;//可用RAM
        public long totalStorageSize;
        public long availableStorageSize;
        public String cpuType;
        public boolean isRoot;

        public JSONObject toJson() throws JSONException {
            JSONObject result = new JSONObject();
            result.put("memorySize", memorySize);
            result.put("availableMemorySize", availableMemorySize);
            result.put("totalStorageSize", totalStorageSize);
            result.put("availableStorageSize", availableStorageSize);
            result.put("cpuType", cpuType);
            result.put("isRoot", isRoot);
            return result;
        }

        @Override
        public String toString() {
            return "DeviceInfo{" +
                    "memorySize=" + memorySize +
                    ", availableMemorySize=" + availableMemorySize +
                    ", totalStorageSize=" + totalStorageSize +
                    ", availableStorageSize=" + availableStorageSize +
                    ", cpuType='" + cpuType + '\'' +
                    ", isRoot=" + isRoot +
                    '}';
        }
    }
}
