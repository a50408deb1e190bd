/*
 * Bridges a Cordova page to native code: JavaScript actions store a live callback, toggle
 * keep-screen-on and save flags in AppPrefs. CoreEvent objects posted on the EventBus are pushed
 * back to the page through that stored callback. The page must call connect before any event can
 * reach it; before that, and after close, events are logged and dropped. URLs under /app_web are
 * mapped to files inside the app's files directory, both through remapUri and through the path
 * handler used by the web view's asset loader.
 */
package com.zalrevio.plugin;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPluginPathHandler;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public class MicCore extends BaseCordovaPlugin {

    /**
     * Path prefix that marks a request as a local file; it is stripped, and the rest must be an
     * absolute path inside the files directory.
     */
    public static final String REMAP = "/app_web";
    /**
     * Set by connect and cleared by close; a second connect replaces the first, so only the latest
     * caller receives events.
     */
    private CallbackWrapper activeCallback;
    private AppPrefs appPrefs;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Registration here is paired with the unregister in onDestroy, so no event reaches a
        // destroyed plugin.
        EventBus.getDefault().register(this);
        appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected boolean onExecute(String action, final JSONArray params, final CallbackWrapper callback) throws JSONException {
        Action act;
        try {
            // valueOf is case-sensitive, so the action string must match an Action constant
            // exactly.
            act = Action.valueOf(action);
        } catch (IllegalArgumentException e) {
            // Unknown actions return false to the caller instead of throwing.
            return false;
        }

        switch (act) {
            case connect:
                activeCallback = callback;
                // The callback is kept after this success so onCoreEvent can keep sending results
                // through it.
                callback.keep(true).success("connect success!");
                break;
            case close:
                activeCallback = null;
                callback.success("close connection!");
                break;
            case keepScreenOn:
                // The web view is touched on the UI thread; a missing or non-boolean first
                // argument clears the flag.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.getView().setKeepScreenOn(params.optBoolean(0, false));
                        callback.success();
                    }
                });
                break;
            case sentryLogSwitch:
                // The stored flag is the inverse of the argument: passing true saves openSentry
                // false, and passing nothing saves true.
                appPrefs.setOpenSentry(!params.optBoolean(0, false));
                // The options object is optional; without it the info setting is left unchanged.
                JSONObject sentryOptions = params.optJSONObject(1);
                if (sentryOptions != null) {
                    appPrefs.setSentryInfo(sentryOptions.optBoolean("info_switch_on", false));
                }
                callback.success();
                break;
            case saveBusiness:
                appPrefs.setBusinessID(params.optString(0));
                callback.success();
                break;
            case stopSplashMonitor:
                // Inverted like sentryLogSwitch: true stops the monitor, so openSplash is saved as
                // false.
                appPrefs.setOpenSplash(!params.optBoolean(0, false));
                callback.success();
                break;
        }

        return true;
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoreEvent(CoreEvent event) {
        // No queue is kept, so events arriving before connect or after close are lost.
        if (activeCallback == null) {
            Timber.e("activeCallback is null");
            return;
        }

        // The page receives one array, code first and then the event's arguments, e.g. code 3 with
        // args ["a", 1] gives [3, "a", 1].
        JSONArray args = new JSONArray();
        args.put(event.code);
        if (event.args != null) {
            for (Object arg : event.args) {
                args.put(arg);
            }
        }
        activeCallback.keep(true).success(args);
    }

    @Override
    public Uri remapUri(Uri uri) {
        String path = uri.getPath();
        if (!TextUtils.isEmpty(path) && path.startsWith(REMAP)) {
            path = path.replaceFirst(REMAP, "");
            // only files inside the app's files folder
            try {
                // The trailing separator keeps a sibling such as "files2" from passing the prefix
                // test.
                String files = cordova.getActivity().getFilesDir().getCanonicalPath() + File.separator;
                // Canonicalising resolves ".." segments and links before the test, so a path that
                // climbs out of the files directory falls through to super.remapUri.
                if (new File(path).getCanonicalPath().startsWith(files))
                    return Uri.parse("file://" + path);
            } catch (IOException e) {
                Timber.e(e);
            }
        }

        return super.remapUri(uri);
    }

    /** The web view's asset loader asks path handlers, not remapUri: a path is served from remapUri's file, if it gives one. */
    @Override
    public CordovaPluginPathHandler getPathHandler() {
        return new CordovaPluginPathHandler(new WebViewAssetLoader.PathHandler() {
            @Override
            public WebResourceResponse handle(String path) {
                // The asset loader's path is given a leading "/" so it can match the REMAP prefix;
                // a null result hands the request back to other handlers.
                Uri uri = remapUri(Uri.parse("/" + path));
                if (uri == null) {
                    return null;
                }
                try {
                    CordovaResourceApi.OpenForReadResult file = webView.getResourceApi().openForRead(uri);
                    // A null encoding leaves the character set to the web view; a failed open is
                    // logged and also returns null.
                    return new WebResourceResponse(file.mimeType, null, file.inputStream);
                } catch (IOException e) {
                    Timber.e(e);
                    return null;
                }
            }
        });
    }

    /**
     * Each constant name is the exact JavaScript action string.
     */
    private enum Action {
        /**
         * 连接
         */
        connect,
        /**
         * 关闭连接
         */
        close,
        /**
         * 保持屏幕
         */
        keepScreenOn,
        /**
         * 控制sentry
         */
        sentryLogSwitch,
        /**
         * 保存ID
         */
        saveBusiness,
        /**
         * 启动关闭启动页监听
         */
        stopSplashMonitor;

    }
}
