/*
 * Exposes file, crypto, image, network, battery and device utilities to the Cordova web layer:
 * each @Action method reads its arguments from a JSONArray and answers through the inherited
 * success and error helpers. onExecute first lets the base class dispatch the action, and only
 * when that returns false passes the same call to a UtilsPlugin built in initialize, so initialize
 * must run before any execute. File encryption and decryption read one key from the Cordova
 * preferences. The battery listener keeps a single receiver and the latest callback in fields
 * until onDestroy unregisters it.
 */
package com.zalrevio.plugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Base64;

import com.zalrevio.core.BaseCordovaPlugin;
import com.zalrevio.core.L;
import com.zalrevio.core.annotation.Action;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.plugin.mutils.DeviceInfoUtils;
import com.zalrevio.plugin.security.AESUtils;
import com.zalrevio.plugin.security.Base64Utils;
import com.zalrevio.plugin.security.RSAUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MUtils extends BaseCordovaPlugin {

    /** config.xml preference that holds the app key for file encryption. */
    private static final String AES_KEY_PREFERENCE = "AESKey";
    /**
     * Secondary handler created in initialize with the name "MUtils" and the same preferences; it
     * receives every action the base dispatch does not handle, and is destroyed together with this
     * plugin.
     */
    private UtilsPlugin utilsPlugin;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        utilsPlugin = new UtilsPlugin();
        utilsPlugin.privateInitialize("MUtils", cordova, webView, preferences);
    }

    @Override
    public boolean onExecute(String action, JSONArray args, CallbackContext callback) throws JSONException, MArgumentException {
        // The || short-circuits, so when the base dispatch handled the action the delegate is
        // never called; before initialize the delegate is null and only the base result counts.
        boolean result = super.onExecute(action, args, callback);
        if (utilsPlugin != null)
            result = result || utilsPlugin.execute(action, args, callback);
        return result;
    }

    /**
     * Renders bytes as uppercase hex, two digits per byte: masking with 0xFF turns a byte of -1
     * into 255 so it prints "FF" instead of a sign-extended value, and the zero pad makes 0x0A
     * print "0A". Null or empty input gives an empty string.
     */
    public static String byte2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1)
                sb.append('0');
            sb.append(hex);
        }
        return sb.toString().toUpperCase();
    }

    /**
     * 参数1: 加密文件路径
     * 参数2: 加密后文件保存路径
     */
    @Action(value = "encryptFile")
    public void encryptFile(JSONArray args, CallbackContext callback) throws JSONException {

        // 参数
        String sourcePath = args.getString(0);
        // getString throws JSONException when an argument is missing, and that exception leaves
        // the action instead of reaching the error callback.
        String saveEncryptPath = args.getString(1);
        if (TextUtils.isEmpty(sourcePath) || !FileUtils.isExistFile(sourcePath)) {
            error(callback, -1, "文件不存在");
            return;
        }
        if (TextUtils.isEmpty(saveEncryptPath)) {
            error(callback, -1, "文件加密后路径不能为空");
            return;
        }

        // 执行加密
        try {
            // The key is the AESKey preference, or null when it is not set; any exception from
            // AESUtils is reported with its message rather than thrown.
            AESUtils.encrypt(sourcePath, saveEncryptPath, preferences.getString(AES_KEY_PREFERENCE, null));
            success(callback);
        } catch (Exception e) {
            error(callback, -1, "加密失败:" + e.getMessage());
        }
    }

    /**
     * 文件解密
     * 参数1: 解密文件路径
     * 参数2: 解密后文件保存路径
     */
    @Action(value = "decryptFile")
    public void decryptFile(JSONArray args, CallbackContext callback) throws JSONException {

        // 参数
        String encryptPath = args.getString(0);
        String saveDecryptPath = args.getString(1);
        if (TextUtils.isEmpty(encryptPath) || !FileUtils.isExistFile(encryptPath)) {
            error(callback, -1, "文件不存在");
            return;
        }
        if (TextUtils.isEmpty(saveDecryptPath)) {
            error(callback, -1, "文件解密后路径不能为空");
            return;
        }

        // 解密
        try {
            // Reads the same AESKey preference as encryptFile, so both directions use the one
            // configured key.
            AESUtils.decrypt(encryptPath, saveDecryptPath, preferences.getString(AES_KEY_PREFERENCE, null));
            success(callback);
        } catch (Exception e) {
            error(callback, -1, "解密失败:" + e.getMessage());
        }
    }

    /**
     * 字符串 rsa加密
     */
    @Action(value = "encryptStringWithRSA")
    public void encryptStringWithRSA(JSONArray args, CallbackContext callback) throws Exception {

        // 参数
        String rsaPubKey = args.getString(0);
        String srcStr = args.getString(1);

        // The public key string goes through RSAUtils.convert before loading, while
        // decryptStringWithRSA loads its private key string directly; the ciphertext is returned
        // Base64-encoded.
        PublicKey publicKey = RSAUtils.loadPublicKey(RSAUtils.convert(rsaPubKey));
        // getBytes uses the platform default charset, which must match the one used by new String
        // in decryptStringWithRSA for text to round-trip.
        byte[] encryptBytes = RSAUtils.encryptData(srcStr.getBytes(), publicKey);
        success(callback, Base64Utils.encode(encryptBytes));
    }

    /**
     * 字符串 rsa 解密
     */
    @Action(value = "decryptStringWithRSA")
    public void decryptStringWithRSA(JSONArray args, CallbackContext callback) throws Exception {

        // 参数
        String rsaPriKey = args.getString(0);
        String srcStr = args.getString(1);

        PrivateKey privateKey = RSAUtils.loadPrivateKey(rsaPriKey);
        // Expects the Base64 form produced by encryptStringWithRSA; key-loading or decoding
        // exceptions are thrown out of the action, not sent to the error callback.
        byte[] decryptBytes = RSAUtils.decryptData(Base64Utils.decode(srcStr), privateKey);
        success(callback, new String(decryptBytes));
    }

    /**
     * 对字符串进行hmac-sha256摘要
     */
    @Action(value = "digestStringWithHMACSha256")
    public void digestStringWithHMACSha256(JSONArray args, CallbackContext callback) throws Exception {

        // 参数
        String digestKey = args.getString(0);
        String srcStr = args.getString(1);

        // Key and message are both converted with the default charset; the 32-byte MAC is returned
        // as 64 uppercase hex characters through byte2hex.
        SecretKeySpec signingKey = new SecretKeySpec(digestKey.getBytes(), "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(srcStr.getBytes());
        success(callback, byte2hex(rawHmac));
    }

    /**
     * 获取文件列表
     */
    @Action(value = "getFileList")
    public void getFileList(JSONArray args, CallbackContext callback) throws Exception {
        String rootPath = args.getString(0);
        if (TextUtils.isEmpty(rootPath)) {
            error(callback, "path is not null");
            return;
        }
        // The path is made absolute before checking; existence, then directory, then listing are
        // tested in that order so each failure gets its own message.
        rootPath = FileUtils.getAbsolutePath(rootPath);

        File dir = new File(rootPath);
        if (dir.exists()) {
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                JSONArray jsonArray = new JSONArray();
                // listFiles returns null on an I/O error; that case and an empty directory both
                // produce an empty array instead of an error.
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        jsonArray.put(fileToJson(file));
                    }
                }
                success(callback, jsonArray);
            } else {
                error(callback, -1, "the path is file, not folder.");
            }
        } else {
            error(callback, -1, "the path is not exist.");
        }
    }

    /**
     * 将base64编码的图片转为文件写入到指定路径
     * 参数1: 图片base64编码字符串
     * 参数2：图片文件存储路径
     */
    @Action(value = "imageWithBase64String")
    public void imageWithBase64String(JSONArray args, CallbackContext callback) throws Exception {

        // 参数
        String encodeStr = args.getString(0);
        if (TextUtils.isEmpty(encodeStr)) {
            error(callback, -1, "base64不能为空");
            return;
        }
        String saveImgPath = FileUtils.getAbsolutePath(args.getString(1));
        if (!checkPath(saveImgPath)) {
            error(callback, -1, "保存路径不合法");
            return;
        }

        try {
            // Creates missing parent directories first; decode, directory and write failures all
            // end in the same generic error message.
            FileUtils.mkdirFiles(saveImgPath);
            byte[] byteData = Base64.decode(encodeStr, Base64.DEFAULT);
            // The decoded bytes are written unchanged, so the file holds whatever format the
            // Base64 payload encodes; try-with-resources closes the stream even when write fails.
            try (FileOutputStream fos = new FileOutputStream(saveImgPath)) {
                fos.write(byteData);
            }
            success(callback);
        } catch (Exception e) {
            error(callback, -1, "base64写入失败,请检查base64内容或path是否合法");
        }
    }

    /**
     * 将图片转化为Bas64字符串
     * 参数1：图片路径
     */
    @Action(value = "imageToBase64String")
    public void imageToBase64String(JSONArray args, CallbackContext callback) throws Exception {
        String imgPath = args.getString(0);
        if (TextUtils.isEmpty(imgPath) || !FileUtils.isExistFile(imgPath)) {
            error(callback, -1, "文件路径有误或文件不存在");
            return;
        }

        // The image is fully decoded and re-encoded as JPEG at quality 100, so the result is
        // always JPEG data, even for a PNG source, and transparency is not kept.
        Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getAbsolutePath(imgPath));
        if (bitmap == null) {
            error(callback, -1, "图片解码失败");
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // Base64.DEFAULT inserts line breaks into the encoded string.
        String encodeStr = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        // The bitmap is recycled only after its bytes have been copied into the stream.
        MBitmapUtils.recycle(bitmap);
        success(callback, encodeStr);
    }

    /**
     * 获取存储空间大小
     */
    @Action(value = "getStorageSize")
    public void getStorageSize(JSONArray args, CallbackContext callback) throws Exception {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {        //首先判断是否有SDCard
            File sdcardDir = Environment.getExternalStorageDirectory();//得到sdcard目录
            StatFs sf = new StatFs(sdcardDir.getPath());
            // Sizes are block size times block count: with 4096-byte blocks and 1,000,000
            // available blocks, freeSize is 4,096,000,000 bytes, computed in long so it stays
            // exact past the int range.
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            long blockCount = sf.getBlockCount();

            // 存储空间
            JSONObject resultJson = new JSONObject();
            resultJson.put("totalSize", blockSize * blockCount); //总空间
            resultJson.put("freeSize", blockSize * availCount);  //剩余空间
            success(callback, resultJson);
        } else {
            error(callback, -1, "无sdcard");
        }
    }

    /**
     * 获取外部存储下的应用临时目录
     */
    private String getTempDirPath() {
        // Builds external storage/mysoft/package name/app label and calls mkdirs when that
        // directory is missing, then returns its absolute path.
        ApplicationInfo appInfo = getContext().getApplicationInfo();
        PackageManager pm = getContext().getPackageManager();
        String appName = (String) pm.getApplicationLabel(appInfo);
        File tmpDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "mysoft" + File.separator + getContext().getPackageName() + File.separator + appName);
        if (!tmpDir.exists())
            tmpDir.mkdirs();
        return tmpDir.getAbsolutePath();
    }

    /**
     * 将文件保存到系统相册
     *
     * @param sourcePath 源文件地址
     */
    private void saveFileToSystemAlbum(String sourcePath) throws Exception {
        // Throws an unchecked NullPointerException when the source is missing, before any
        // broadcast is sent.
        if (!FileUtils.isExistFile(sourcePath)) {
            throw new NullPointerException("保存源文件不存在");
        }

        // 系统相册刷新
        Intent intentBroadcast = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(sourcePath));
        intentBroadcast.setData(contentUri);
        cordova.getActivity().sendBroadcast(intentBroadcast);
    }

    /**
     * 检查文件目录路径是否正确
     */
    private boolean checkPath(String path) {
        if (TextUtils.isEmpty(path) || "null".equalsIgnoreCase(path))
            return false;
        return path.startsWith("file:///") || path.startsWith("/");
    }

    /**
     * 格式化json
     */
    private JSONObject fileToJson(File f) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("path", f.getAbsolutePath());
        obj.put("name", f.getName());
        obj.put("isFile", f.isFile());
        obj.put("isHidden", f.isHidden());
        obj.put("isDirectory", f.isDirectory());
        obj.put("lastModified", f.lastModified());
        // length comes from FileUtils.getDirOrFileSize, so a directory reports the value that
        // helper computes rather than File.length.
        obj.put("length", FileUtils.getDirOrFileSize(f));
        return obj;
    }

    /**
     * 判断是否支持计步功能
     */
    @Action("isSupportedRealStep")
    public void isSupportedRealStep(JSONArray args, CallbackContext callback) {
        // Returns true when a step-detector sensor exists; a step-counter sensor is not checked.
        final SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        success(callback, sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null);
    }

    @Action("startPing")
    public void startPing(final JSONArray args, final CallbackContext callbackContext) {
        // Runs on Cordova's thread pool because reading the ping output blocks until the process
        // prints; the callback is answered from that background thread.
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                Process p = null;
                try {
                    // The host defaults to a fixed public host; anything starting with "http" or
                    // containing "/" or ":" is rejected before the command runs, so URLs, paths,
                    // host:port forms and IPv6 literals all fail.
                    String host = args.optString(0, "www.baidu.com");
                    if (TextUtils.isEmpty(host) || host.startsWith("http")
                            || host.contains("/") || host.contains(":")) {
                        error(callbackContext, "ping失败,请检查主机地址");
                        return;
                    }

                    // With the default count of 4 the command is "ping -c 4 host"; Runtime.exec
                    // splits the string on whitespace, so the host must be a single token.
                    int count = args.optInt(1, 4);
                    p = Runtime.getRuntime().exec("ping -c " + count + " " + host);

                    String line;
                    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    while ((line = in.readLine()) != null) {
                        L.d(TAG, line);
                        // 从统计行中截取丢包率
                        if (line.contains("packet loss")) {
                            // For "4 packets transmitted, 4 received, 0% packet loss", "received"
                            // starts at 25, so the substring runs from 35 (past "received, ")
                            // through the "%" at 36 and yields "0%".
                            int receivedAt = line.indexOf("received");
                            int percentAt = line.indexOf("%");
                            success(callbackContext, line.substring(receivedAt + 10, percentAt + 1));
                            // The first packet-loss line ends the reading loop; the finally block
                            // then destroys the process.
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error(callbackContext, -1, "ping 失败:" + e.getMessage());
                    return;
                } finally {
                    // Destroys the process on every exit path where it was started, including the
                    // early return inside the loop.
                    if (p != null)
                        p.destroy();
                }
                // Reached when the output ends with no packet-loss line.
                error(callbackContext, -1, "ping失败,请检查主机地址");
            }
        });
    }

    /**
     * 旋转图片
     */
    @Action(value = "roateImg")
    public void rotateImg(JSONArray args, CallbackContext callback) {
        try {
            // Argument 0 is the source, 1 the destination and 2 the angle in degrees, default 90;
            // any exception, including a missing argument, becomes an error JSON.
            String src = FileUtils.getAbsolutePath(args.getString(0));
            if (FileUtils.isExistFile(src)) {
                Bitmap bm = BitmapFactory.decodeFile(src);
                if (bm == null) {
                    error(callback, getErrJson("旋转图片解码失败"));
                    return;
                }

                // create a matrix for the manipulation
                Matrix matrix = new Matrix();
                // rotate the Bitmap
                matrix.postRotate(args.optInt(2, 90));

                // With the matrix and filtering, createBitmap makes a bitmap sized to the rotated
                // bounds, so turning a 400x300 image by 90 degrees yields 300x400.
                Bitmap rotateBmp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                File dstFile = FileUtils.mkdirFiles(FileUtils.getAbsolutePath(args.getString(1)));
                // Saved at quality 85; both bitmaps are recycled only after the save returns.
                MBitmapUtils.bitmapSaveToFile(rotateBmp, dstFile.getAbsolutePath(), 85);
                MBitmapUtils.recycle(bm);
                MBitmapUtils.recycle(rotateBmp);
                success(callback);
            } else {
                error(callback, getErrJson("旋转图片文件不存在"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            error(callback, getErrJson("旋转操作失败:" + e.getMessage()));
        }
    }

    /**
     * One receiver is created lazily and reused, while batteryCallback is replaced on every
     * getBatteryLevel call, so readings go to the latest caller.
     */
    private BroadcastReceiver batteryLevelReceiver;
    private CallbackContext batteryCallback;

    @Action(value = "getBatteryLevel")
    public void getBatteryLevel(JSONArray args, final CallbackContext callbackContext) {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryCallback = callbackContext;
        if (batteryLevelReceiver == null) {
            batteryLevelReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The raw EXTRA_LEVEL value is sent, or -1 when the extra is missing; it is
                    // not divided by EXTRA_SCALE.
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    PluginResult result = new PluginResult(PluginResult.Status.OK, level);
                    // keepCallback lets the same JavaScript callback receive every later battery
                    // change, not just the first.
                    result.setKeepCallback(true);
                    callbackResult(batteryCallback, result);
                }
            };
        }
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
        // at once and then each change.
        cordova.getActivity().registerReceiver(batteryLevelReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // The receiver and the delegate are released before the base class's own teardown runs.
        if (batteryLevelReceiver != null)
            cordova.getActivity().unregisterReceiver(batteryLevelReceiver);
        if (utilsPlugin != null)
            utilsPlugin.onDestroy();
        super.onDestroy();
    }

    /**
     * The icon is looked up first as a drawable named "icon", then as a mipmap of that name; the
     * id serves as notification id, group key and PendingIntent request code, so
     * FLAG_UPDATE_CURRENT makes a repeated id update the existing pending intent. A tap sends a
     * broadcast whose action is "click.notify.action." followed by the package name.
     */
    private void buildNotify(int id, String title, String text) throws PackageManager.NameNotFoundException {
        Context context = getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        int resId = ResourceUtils.drawable("icon");
        // A result of 0 means no drawable with that name, so the mipmap lookup is tried.
        if (resId == 0)
            resId = context.getResources().getIdentifier("icon", "mipmap", context.getPackageName());
        builder.setSmallIcon(resId);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resId));
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setGroup("" + id);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentIntent(PendingIntent.getBroadcast(context, id,
                new Intent("click.notify.action." + context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT));
        manager.notify(id, builder.build());
    }

    @Action(value = "getDeviceInfo")
    public void getDeviceInfo(JSONArray args, CallbackContext callback) throws JSONException {
        DeviceInfoUtils.DeviceInfo deviceInfo = new DeviceInfoUtils.DeviceInfo();
        // getSDcardInfo is read as total size at index 0 and available size at index 1.
        long[] sdCardInfo = DeviceInfoUtils.getSDcardInfo();
        deviceInfo.memorySize = DeviceInfoUtils.getMemoryClass(getContext());
        deviceInfo.availableMemorySize = DeviceInfoUtils.getMemoryInfo(getContext()).availMem;
        deviceInfo.totalStorageSize = sdCardInfo[0];
        deviceInfo.availableStorageSize = sdCardInfo[1];
        // Above Lollipop the supported ABIs are joined with commas, so [arm64-v8a, armeabi-v7a]
        // becomes "arm64-v8a,armeabi-v7a", and the trailing comma is removed only when something
        // was appended; Lollipop and earlier use the two legacy ABI fields.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            StringBuilder sb = new StringBuilder();
            for (String s : Build.SUPPORTED_ABIS) {
                sb.append(s).append(",");
            }
            if (sb.length() > 0)
                sb.deleteCharAt(sb.length() - 1);
            deviceInfo.cpuType = sb.toString();
        } else {
            deviceInfo.cpuType = Build.CPU_ABI + "," + Build.CPU_ABI2;
        }
        deviceInfo.isRoot = DeviceInfoUtils.isRoot();

        // The reply goes out first; the logging after it prints the sizes in readable form with
        // Formatter.
        success(callback, deviceInfo.toJson());

        L.i(TAG, "getDeviceInfo: deviceInfo=" + deviceInfo);
        L.i(TAG, "getDeviceInfo: availableMemory=" + Formatter.formatFileSize(getContext(), deviceInfo.availableMemorySize));
        L.i(TAG, "getDeviceInfo: availableStorage=" + Formatter.formatFileSize(getContext(), deviceInfo.availableStorageSize));
        L.i(TAG, "getDeviceInfo: totalStorage=" + Formatter.formatFileSize(getContext(), deviceInfo.totalStorageSize));
    }
}
