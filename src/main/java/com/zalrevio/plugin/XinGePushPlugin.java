/*
 * Connects the push SDK to the web layer. addEventListener stores a listener callback that later
 * receives notification events from the EventBus and the push payload carried in a launching link.
 * onNotifyEvent and parseIntent share that stored eventCallback, and nothing is delivered until it
 * is set. parseIntent runs when the listener is added and on each new intent, then clears the
 * activity intent so one link is delivered once. The other actions fetch the device token with
 * retries, cancel notifications, or open the app's system settings.
 */
package com.zalrevio.plugin;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.rxlifecycle_cordova.RxBaseCordovaPlugin;
import com.zalrevio.core.utils.NotificationController;
import com.zalrevio.plugin.xinge.NotifyEvent;
import com.tencent.android.tpush.XGPushConfig;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 腾讯信鸽推送
 */

public class XinGePushPlugin extends RxBaseCordovaPlugin {

    /**
     * Replaced by each addEventListener call and null until the first one.
     */
    private CallbackWrapper eventCallback;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Hook event
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unhook event
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the activity intent lets parseIntent read the new launch data rather than the
        // old one.
        activity.setIntent(intent);
        parseIntent();
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        final Action parsed;
        try {
            parsed = Action.valueOf(action);
        } catch (IllegalArgumentException e) {
            return false;
        }

        switch (parsed) {
            case addEventListener:
                eventCallback = callback;
                parseIntent();
                break;

            case getBindInfo:
                // 每秒重试一次，最多10次，防止Token为空
                Observable.interval(0, 1, TimeUnit.SECONDS)
                        .take(10)
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new Observer<Long>() {

                            private Disposable subscription;

                            @Override
                            public void onSubscribe(Disposable disposable) {
                                subscription = disposable;
                            }

                            @Override
                            public void onNext(Long num) {
                                Timber.d("getToken count %s", num);
                                final String token = XGPushConfig.getToken(activity);
                                // subscription is assigned in onSubscribe before any tick arrives.
                                if (!TextUtils.isEmpty(token) && subscription != null) {
                                    try {
                                        callback.success(new JSONObject().put("deviceToken", token));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    subscription.dispose();
                                }
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                callback.error(throwable.getMessage());
                            }

                            @Override
                            public void onComplete() {
                                callback.error("token获取失败");
                            }
                        });
                break;

            case clearPushBadgeNumber:
                NotificationController.cancel(activity);
                // Success is sent regardless of what cancel did.
                callback.success();
                break;

            case setPushBadgeNumber:
                // This action always fails on this platform.
                callback.error("Android设备须使用MBadge插件进行设置");
                break;

            case autoStartManager:
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                // No result is sent to the callback for this action.
                activity.startActivity(intent);
                break;
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyEvent(NotifyEvent event) {
        // Events that arrive before addEventListener are dropped, not queued.
        if (eventCallback == null || event == null) return;
        // Codes 1, 3 and 4 are used here, and 2 is used by parseIntent for link-launched pushes.
        switch (event.type) {
            case RECEIVED:
                eventCallback.keep(true).success(1, event.content);
                break;
            case SILENCED:
                eventCallback.keep(true).success(3, event.content);
                break;
            case ERROR:
                eventCallback.keep(true).error(4, event.content);
                break;
            default:
                break;
        }
    }

    private void parseIntent() {
        if (eventCallback == null) return;
        final Intent intent = activity.getIntent();
        if (intent == null) return;
        final Uri uri = intent.getData();
        if (uri == null) return;

        if (!"mic_scheme".equals(uri.getScheme())) {
            return;
        }

        if (!"/push".equals(uri.getPath())) {
            return;
        }

        try {
            final JSONObject json = new JSONObject();
            for (String key : uri.getQueryParameterNames()) {
                final String value = uri.getQueryParameter(key);
                if (!TextUtils.isEmpty(value)) {
                    json.put(key, value);
                }
            }
            eventCallback.keep(true).success(2, json.getString("body"));
        } catch (JSONException e) {
            eventCallback.error(e.getMessage());
        }

        // 清除数据
        activity.setIntent(null);
    }

    /**
     * Constant names are the exact action strings sent from JavaScript.
     */
    private enum Action {
        // 应用打开插件监听
        addEventListener,
        // 获取系统绑定信息
        getBindInfo,
        // 清除角标
        clearPushBadgeNumber,
        // 设置角标
        setPushBadgeNumber,
        // 跳转到应用详情设置界面
        autoStartManager,
    }
}
