/*
 * Exposes a set of device and WebView utilities to a Cordova page: the JavaScript side names an
 * action, and onExecute maps that name onto the Action enum and runs one branch of a switch. Each
 * branch answers through the CallbackWrapper it was given. Branches that need runtime permissions
 * wrap their work in requestPermission and run only in the granted callback. Slow work such as
 * reading the call log or copying media runs on the RxJava io scheduler and reports back on the
 * main thread, with the subscription composed through bindToLifecycle from the base class. The
 * screenshot monitor and call log reader are plugin fields, created on first use and reused by
 * later calls, and the status bar text is driven by posting TopWidget.Params events on the default
 * EventBus.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;

import com.lzy.okgo.utils.IOUtils;
import com.mcxiaoke.packer.helper.PackerNg;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.rxlifecycle_cordova.RxBaseCordovaPlugin;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.NotificationController;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.core.utils.UIToast;
import com.zalrevio.plugin.utils.CallLogReader;
import com.zalrevio.plugin.utils.MediaHelper;
import com.zalrevio.plugin.utils.PermissionChecker;
import com.zalrevio.plugin.utils.RealScreenSize;
import com.zalrevio.plugin.utils.ScreenshotMonitor;
import com.zalrevio.plugin.utils.TopWidget;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends RxBaseCordovaPlugin, which supplies activity, webView, requestPermission, runOnUiThread
 * and bindToLifecycle used throughout the branches below.
 */
public class UtilsPlugin extends RxBaseCordovaPlugin {

    /**
     * The constant names must match the action strings sent from JavaScript exactly, because
     * onExecute resolves them with Action.valueOf, which is case sensitive.
     */
    private enum Action {
        monitorScreenshot,
        removeMonitorScreenshot,
        screenshot,
        getCallLogInfo,
        getChannel,
        setCookiesEnabled,
        setCookie,
        getCookie,
        clearCookies,
        clearWebViewCache,
        toast,
        appScore,
        openUrlInBrowser,
        openPrefsSettings,
        openSinglePrefsSetting,//跳转单一权限内的设置界面，第一个参数为要跳转的界面action，例如通知的传入android.settings.APP_NOTIFICATION_SETTINGS
        openPdf,
        goHome,
        installApp,
        saveTextToClipboard,
        getAppID,
        getAppVersion,
        getDeviceScreenResolution,
        setKeyboardModel,
        checkPermission,
        isBluetoothEnable,
        sendLocalNotification, //发送推送通知
        removeLocalNotification, //清除某个通知id，传入-1则清除全部通知
        savePicToAlbum, // 保存图片到相册
        saveVideoToPhotosAlbum, // 保存视频到相册
        setStatusBarText,//设置顶部状态栏提示
        clearStatusBarText,//清理顶部状态栏提示
    }

    /**
     * Created lazily by the first getCallLogInfo call and then reused; each call re-initialises it
     * with that call's callback and arguments before executing it.
     */
    private CallLogReader callLogReader;
    /**
     * Created lazily by the first monitorScreenshot call and reused afterwards; null means
     * monitoring was never started, which is why removeMonitorScreenshot and onDestroy check for
     * null before stopping it.
     */
    private ScreenshotMonitor screenshotMonitor;
    private File apkFile;

    /**
     * Attaches the top status bar widget to the activity once, when the plugin loads, so that
     * later setStatusBarText and clearStatusBarText events have a view to act on.
     */
    @Override
    protected void pluginInitialize() {
        TopWidget.attach(cordova.getActivity());
    }

    /**
     * Detaches the widget from the same activity it was attached to and stops any running
     * screenshot monitor before the base class tears the plugin down.
     */
    @Override
    public void onDestroy() {
        TopWidget.detach(cordova.getActivity());
        if (screenshotMonitor != null) screenshotMonitor.stop();
        super.onDestroy();
    }

    /**
     * Returns false only when the action name matches no Action constant, which tells Cordova the
     * action is unknown; every recognised action returns true, even when it has already reported
     * an error through the callback.
     */
    @Override
    protected boolean onExecute(String action, JSONArray args, final CallbackWrapper callback) throws JSONException {
        Action act;
        try {
            act = Action.valueOf(action);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        // Each case either answers the callback synchronously or hands the callback to
        // asynchronous work that answers it later, so no branch should call success or error more
        // than once.
        switch (act) {
            case monitorScreenshot: {
                requestPermission(callback, new PermissionRequester.Callback() {
                    @Override
                    public void granted() {
                        // A second monitorScreenshot call keeps the existing monitor but replaces
                        // its callback, so screenshot events go to the most recent JavaScript
                        // caller.
                        if (screenshotMonitor == null)
                            screenshotMonitor = new ScreenshotMonitor(activity);
                        screenshotMonitor.setCallback(callback);
                        screenshotMonitor.start();
                    }
                }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            break;
            case removeMonitorScreenshot: {
                if (screenshotMonitor != null) screenshotMonitor.stop();
                callback.success();
            }
            break;
            // Argument 0 is the target file path, resolved through FileManager.getAbsolutePath;
            // argument 1 is an optional options object with width, height and ratio.
            case screenshot: {
                String path = args.optString(0);
                if (TextUtils.isEmpty(path)) {
                    callback.error("path must not be empty");
                    return true;
                }
                JSONObject options = args.optJSONObject(1);
                if (options == null) {
                    options = new JSONObject();
                }

                try {
                    int viewWidth = webView.getView().getWidth();
                    int viewHeight = webView.getView().getHeight();
                    // Missing width or height fall back to the WebView's own size independently,
                    // so passing only width 540 for a 1080 by 1920 view gives a 540 by 1920 image.
                    int width = options.optInt("width", viewWidth);
                    int height = options.optInt("height", viewHeight);
                    // The ratio option is passed straight to Bitmap.compress as the JPEG quality,
                    // which Android expects in the range 0 to 100; 80 is used when it is absent.
                    int quality = options.optInt("ratio", 80);
                    File file = new File(FileManager.getAbsolutePath(path));
                    IOUtils.createFolder(file.getParent());
                    // The view is always drawn at its full measured size first; a view that has
                    // not been laid out has width or height 0, and createBitmap then throws, which
                    // ends in the catch below.
                    Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    webView.getView().draw(canvas);
                    // Scaling happens after drawing, with filtering enabled, so the requested size
                    // affects only the saved file and not what is captured.
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                    }
                    // Recycling releases the scaled bitmap's pixel memory once the stream has been
                    // written and closed by the try-with-resources block.
                    bitmap.recycle();
                    callback.success(path);
                } catch (Exception e) {
                    callback.error(-1, e.getMessage());
                }
            }
            break;
            // Requires both call log and contacts permissions; if they are not granted, granted is
            // never run and this branch does no further work.
            case getCallLogInfo: {
                requestPermission(callback, new PermissionRequester.Callback() {
                    @Override
                    public void granted() {
                        if (callLogReader == null) callLogReader = new CallLogReader(activity);
                        callLogReader.init(callback, args);
                        // The observable emits no item and only completes, so onNext is empty; the
                        // work inside runs on the io scheduler and any error comes back on the
                        // main thread and is reported with code -1.
                        Observable.create(new ObservableOnSubscribe<Object>() {
                            @Override
                            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                                callLogReader.execute();
                                emitter.onComplete();
                            }
                        })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .compose(bindToLifecycle())
                                .subscribe(new BaseCordovaPlugin.LoadObserver<Object>() {
                                    @Override
                                    public void onNext(Object o) {
                                    }

                                    @Override
                                    public void onError(String errorMsg) {
                                        callback.error(-1, errorMsg);
                                    }
                                });
                    }
                }, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
            }
            break;
            // Reads the packaging channel through PackerNg; an empty result is returned as a fixed
            // placeholder string rather than as an error, and only an IOException becomes an
            // error.
            case getChannel: {
                try {
                    String channel = PackerNg.getChannelOrThrow(activity);
                    callback.success(TextUtils.isEmpty(channel) ? "未配置渠道" : channel);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.error(e.getMessage());
                }
            }
            break;
            // A missing argument counts as false, so calling this with no arguments disables
            // cookies.
            case setCookiesEnabled: {
                boolean enabled = args.optBoolean(0, false);
                webView.getCookieManager().setCookiesEnabled(enabled);
                // Flushing after each change makes the cookie store write to persistent storage
                // now instead of at some later point; setCookie and clearCookies do the same.
                webView.getCookieManager().flush();
                callback.success();
            }
            break;
            case setCookie: {
                String url = args.optString(0, "");
                String cookie = args.optString(1, "");
                webView.getCookieManager().setCookie(url, cookie);
                webView.getCookieManager().flush();
                callback.success();
            }
            break;
            // An empty or missing cookie is reported as an error, so callers get either a
            // non-empty cookie string or a failure.
            case getCookie: {
                String url = args.optString(0, "");
                String cookie = webView.getCookieManager().getCookie(url);
                if (TextUtils.isEmpty(cookie)) {
                    callback.error("cookie is null");
                } else {
                    callback.success(cookie);
                }
            }
            break;
            case clearCookies: {
                webView.getCookieManager().clearCookies();
                webView.getCookieManager().flush();
                callback.success();
            }
            break;
            // Clears both the WebView cache and its navigation history in one call.
            case clearWebViewCache: {
                webView.clearCache();
                webView.clearHistory();
                callback.success();
            }
            break;
            case toast: {
                String msg = args.optString(0, "");
                UIToast.show(activity, msg);
                callback.success();
            }
            break;
            // Opens the app's own store page using the market URI scheme with the package name; if
            // no activity can handle that URI, startActivity throws and the catch reports the
            // error.
            case appScore: {
                try {
                    final Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    callback.success();
                } catch (Exception e) {
                    // The message here says that no app market is installed.
                    callback.error(-1, "未安装应用市场");
                }
            }
            break;

            // Argument 0 is parsed as a URI and opened with ACTION_VIEW, so any app that handles
            // that URI may open it; a failure is reported with a message saying no browser is
            // installed.
            case openUrlInBrowser: {
                try {
                    final Uri uri = Uri.parse(args.optString(0, ""));
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    callback.success();
                } catch (Exception e) {
                    callback.error(-1, "未安装浏览器");
                }
            }
            break;

            // Opens the system details page for this app, built from a package URI, where the user
            // can change its permissions.
            case openPrefsSettings: {
                try {
                    final Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    callback.success();
                } catch (Exception e) {
                    callback.error(-1, "无法跳转到设置页面");
                }
            }
            break;

            // Argument 0 is used directly as the Intent action, for example the notification
            // settings action named on the enum constant.
            case openSinglePrefsSetting: {
                String path = args.optString(0);
                if (TextUtils.isEmpty(path)) {
                    callback.error(-1, "path不能为空");
                    return true;
                }


                try {
                    // An action that no activity handles makes startActivity throw, which the
                    // catch reports as a failed jump.
                    final Intent intent = new Intent(path);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    callback.success();
                } catch (Exception e) {
                    callback.error(-1, "跳转失败");
                }


            }
            break;

            // path2File has already sent an error when it returns null, so the branch just returns
            // without touching the callback again.
            case openPdf: {
                File file = path2File(args.optString(0), callback);
                if (file == null) return true;
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The read grant lets the app chosen by the user open the content URI produced
                    // by FileManager.getUriForFile, rather than needing access to the raw file
                    // path.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(FileManager.getUriForFile(activity, file), "application/pdf");
                    activity.startActivity(Intent.createChooser(intent, "打开" + file.getName()));
                    callback.success();
                } catch (Exception e) {
                    callback.error(-1, "PDF无法打开");
                }
            }
            break;

            // Starting ACTION_MAIN with CATEGORY_HOME brings up the home screen and moves this app
            // to the background without finishing it.
            case goHome: {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                activity.startActivity(intent);
                callback.success();
            }
            break;
            // Success is reported as soon as SystemHelper.installApk returns, and only after
            // path2File has confirmed the path names an existing regular file.
            case installApp: {
                File file = path2File(args.optString(0), callback);
                if (file == null) return true;
                SystemHelper.installApk(activity, file);
                callback.success();
            }
            break;
            // getSystemService can return null, which is reported as a copy failure.
            case saveTextToClipboard: {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    String text = args.optString(0, "");
                    // The same text is used as the clip label and as the clip content.
                    clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
                    callback.success();
                } else {
                    callback.error(-1, "复制失败");
                }
            }
            break;
            case getAppID: {
                callback.success(activity.getPackageName());
            }
            break;

            case getAppVersion: {
                String versionName = SystemHelper.getVersionName(activity);
                if (TextUtils.isEmpty(versionName)) {
                    callback.error(-1, "版本号为空");
                } else {
                    callback.success(versionName);
                }
            }
            break;
            // RealScreenSize.init must run before region is read, because the result is taken from
            // the static region point it fills; x is reported as width and y as height.
            case getDeviceScreenResolution: {
                RealScreenSize.init(activity);
                Point point = RealScreenSize.region;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("width", point.x);
                jsonObject.put("height", point.y);
                callback.success(jsonObject);
            }
            break;

            // Changing the window's soft input mode is posted to the UI thread, and the callback
            // is answered from there.
            case setKeyboardModel: {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Mode 1 selects ADJUST_RESIZE; any other value, including the default 2
                        // used when the argument is missing, selects ADJUST_PAN.
                        int mode = args.optInt(0, 2);
                        mode = mode == 1 ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE :
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
                        activity.getWindow().setSoftInputMode(mode);
                        callback.success();
                    }
                });
            }
            break;

            case checkPermission: {
                PermissionChecker.execute(this, args, callback);
            }
            break;

            // getDefaultAdapter returns null on a device without Bluetooth, which is reported as
            // false rather than as an error.
            case isBluetoothEnable: {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                callback.success(bluetoothAdapter != null && bluetoothAdapter.isEnabled());
            }
            break;
            // Argument 0 must be an object with optional id, title and body; a missing object is
            // rejected before anything is sent.
            case sendLocalNotification: {
                JSONObject jsonObject = args.optJSONObject(0);
                if (jsonObject == null) {
                    callback.error("推送信息不能为空");
                    return true;
                }
                // The id defaults to 0, so notifications sent without an id share id 0 and
                // removeLocalNotification with 0 addresses them.
                int notifyId = jsonObject.optInt("id", 0);
                String title = jsonObject.optString("title", "");
                String body = jsonObject.optString("body", "");

                // The package name is formatted into the intent URI string that is passed to
                // NotificationController along with the notification content.
                String scheme = String.format(Locale.getDefault(),
                        "mic_scheme://%s/notify#Intent;launchFlags=0x24000000;end",
                        activity.getPackageName());

                // The title is passed in two argument positions of NotificationController.send.
                NotificationController.send(activity, scheme, notifyId, title, title, body);
                callback.success();
            }
            break;
            // Argument 0 is the notification id; -1 cancels every notification, any other value
            // cancels just that id.
            case removeLocalNotification: {
                // A missing argument reads as 0, not -1, so it cancels notification 0 rather than
                // all of them.
                int notifyId = args.optInt(0);
                if (notifyId == -1) {
                    NotificationController.cancel(activity);
                } else {
                    NotificationController.cancel(activity, notifyId);
                }
                callback.success();
            }
            break;
            // MediaHelper.savePhotoToAlbum produces the saved File; the copy runs on the io
            // scheduler and the result arrives on the main thread.
            case savePicToAlbum: {
                String path = args.optString(0);
                if (TextUtils.isEmpty(path)) {
                    callback.error("path must not be empty");
                    return true;
                }

                MediaHelper.savePhotoToAlbum(path)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new BaseCordovaPlugin.LoadObserver<File>() {
                            @Override
                            public void onNext(File file) {
                                // The media scanner broadcast asks the system to index the saved
                                // file so that gallery apps can see it.
                                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        Uri.fromFile(file)));
                                callback.success();
                            }

                            @Override
                            public void onError(String errorMsg) {
                                callback.error(-1, errorMsg);
                            }
                        });
            }
            break;

            // Same flow as savePicToAlbum, using MediaHelper.saveVideoToAlbum for the copy and the
            // same media scanner broadcast for the result.
            case saveVideoToPhotosAlbum: {
                String path = args.optString(0);
                if (TextUtils.isEmpty(path)) {
                    callback.error("path must not be empty");
                    return true;
                }

                MediaHelper.saveVideoToAlbum(path)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new BaseCordovaPlugin.LoadObserver<File>() {
                            @Override
                            public void onNext(File file) {
                                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        Uri.fromFile(file)));
                                callback.success();
                            }

                            @Override
                            public void onError(String errorMsg) {
                                callback.error(-1, errorMsg);
                            }
                        });
            }
            break;

            // A missing argument becomes an empty object, which parses to params with no text and
            // is then rejected by the text check below.
            case setStatusBarText: {
                JSONObject jsonObject = args.optJSONObject(0);
                if (jsonObject == null) jsonObject = new JSONObject();
                // Gson maps the JSON fields onto TopWidget.Params, and a null result is reported
                // with the same empty-text error as a missing text.
                TopWidget.Params params = GsonInit.fromJson(jsonObject.toString(), TopWidget.Params.class);
                if (params == null) {
                    callback.error("text不能为空");
                    return true;
                }
                if (TextUtils.isEmpty(params.text)) {
                    callback.error("text不能为空");
                    return true;
                }
                // show is forced to true whatever the caller sent, so this action can only show
                // the bar; hiding it goes through clearStatusBarText.
                params.show = true;
                EventBus.getDefault().post(params);
                callback.success();
            }
            break;

            // Posts a fresh Params with show false and no text on the same EventBus to hide the
            // bar.
            case clearStatusBarText: {
                TopWidget.Params params = new TopWidget.Params();
                params.show = false;
                EventBus.getDefault().post(params);
                callback.success();
            }
            break;
            default:
                break;
        }
        return true;
    }


    /**
     * Resolves a path through FileManager.getAbsolutePath and returns it only if it exists and is
     * a regular file. For an empty path, a missing file or a directory it reports the matching
     * error with code -1 and returns null, so callers must stop on null and not answer the
     * callback again.
     */
    private File path2File(String path, CallbackWrapper callbackWrapper) {
        if (TextUtils.isEmpty(path)) {
            callbackWrapper.error(-1, "path不能为空");
            return null;
        }
        File file = new File(FileManager.getAbsolutePath(path));
        if (!file.exists()) {
            callbackWrapper.error(-1, "文件不存在");
            return null;
        }
        if (!file.isFile()) {
            callbackWrapper.error(-1, "非文件路径");
            return null;
        }

        return file;
    }


}
