package com.zalrevio.plugin.cordova_webview;

import android.app.Activity;

import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.library_cordova_webview.bean.WebConfig;

import io.reactivex.Observable;

import org.json.JSONObject;

import java.util.concurrent.Callable;

/**
 * show 的参数 -> WebConfig. The old form: the keys are WebConfig's own field names
 * (navBar{barColor, barButtonColor, barTitle, barTitleColor, barFontSize}, showFloatReturn,
 * floatReturnColor, progressHide, progressColor, showLoadFailView, usePlugin{pluginIds,
 * pluginServices}, supportZoom); a missing key keeps WebConfig's default.
 */
public class CordovaResParser {

    public static Observable<WebConfig> executeOld(Activity activity, final JSONObject params) {
        return Observable.fromCallable(new Callable<WebConfig>() {
            @Override
            public WebConfig call() {
                return GsonInit.fromJson(params.toString(), WebConfig.class);
            }
        });
    }
}
