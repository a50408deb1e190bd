/*
 * Opens and closes a separate Cordova web page from JavaScript and reports its closing back.
 * "show" builds a WebConfig from the given params off the main thread, then starts
 * CordovaWebActivity with the URL and config; "hide", valid only inside that activity, posts a
 * WebCloseEvent and finishes it. The plugin stays registered on the default EventBus for its life,
 * and onWebCloseEvent forwards each event's params to the callback saved by "subscribeCallback".
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.rxlifecycle_cordova.RxBaseCordovaPlugin;
import com.zalrevio.library_cordova_webview.bean.WebCloseEvent;
import com.zalrevio.library_cordova_webview.bean.WebConfig;
import com.zalrevio.plugin.cordova_webview.CordovaResParser;
import com.zalrevio.plugin.cordova_webview.CordovaWebActivity;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaWebViewPlugin extends RxBaseCordovaPlugin {

    private enum Action {
        show,
        hide,
        subscribeCallback,
    }

    /**
     * Only the latest subscriber is kept; a new subscribeCallback call replaces the old one, and
     * nothing is sent until a close event arrives.
     */
    private CallbackWrapper subscribeCallback;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Pairs with the unregister in onDestroy; EventBus finds onWebCloseEvent through its
        // @Subscribe annotation.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected boolean onExecute(String actionStr, final JSONArray args, final CallbackWrapper callback) throws JSONException {
        Action action;
        try {
            action = Action.valueOf(actionStr);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        switch (action) {
            case show:
                // optString yields an empty string for a missing argument, so a missing URL also
                // ends in the error.
                final String url = args.optString(0);
                if (TextUtils.isEmpty(url)) {
                    callback.error("url不能为空");
                    return true;
                }
                JSONObject params = args.optJSONObject(1);
                if (params == null)
                    params = new JSONObject();
                // Parsing runs on an IO thread while the activity start and dialog calls run on
                // the main thread; bindToLifecycle ties the subscription to this plugin's
                // lifecycle.
                CordovaResParser.executeOld(activity, params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new Observer<WebConfig>() {

                            @Override
                            public void onSubscribe(Disposable d) {
                                // onError and onComplete both hide this dialog, so either end of
                                // the stream closes it.
                                showLoadDialog();
                            }

                            @Override
                            public void onNext(WebConfig config) {
                                CordovaWebActivity.start(activity, url, config);
                                callback.success();
                            }

                            @Override
                            public void onError(Throwable e) {
                                callback.error(e.getMessage());
                                hideLoadDialog();
                            }

                            @Override
                            public void onComplete() {
                                hideLoadDialog();
                            }
                        });
                break;
            case hide:
                if (activity instanceof CordovaWebActivity) {
                    WebCloseEvent.post(args);
                    callback.success();
                    activity.finish();
                } else
                    callback.error("not support");
                break;
            case subscribeCallback:
                subscribeCallback = callback;
                break;
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebCloseEvent(WebCloseEvent event) {
        if (subscribeCallback != null) {
            // Null params become an empty JSONArray; any other value is cast to JSONArray.
            subscribeCallback.success(event.getParams() == null ? new JSONArray() : (JSONArray) event.getParams());
        }
    }
}
