/*
 * Bridges Cordova actions to the WeChat open SDK: onExecute maps each action name to an Action
 * constant and either calls the SDK directly or runs an RxJava chain whose observers report
 * through the plugin's callback member. initialize must run first, because it resolves the app id,
 * creates and registers the IWXAPI and builds the ShareHandler that later actions use.
 * onWeixinEvent receives WeixinEvent posts from the EventBus on the main thread and turns them
 * into callback results by event type. The login, mini-program and pay paths only send a request
 * and do not answer the callback themselves. The bus registration lasts from initialize until
 * onDestroy.
 */
package com.zalrevio.plugin;

import com.lzy.okgo.OkGo;
import com.zalrevio.core.APPContext;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.rxlifecycle_cordova.RxBaseCordovaPlugin;
import com.zalrevio.core.utils.BuildEnv;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.plugin.weixin.ShareHandler;
import com.zalrevio.plugin.weixin.WeixinEvent;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import okhttp3.Response;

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
 * 微信集成插件
 */
public class WeixinPlugin extends RxBaseCordovaPlugin {

    /**
     * Resolved once in initialize and reused as the app id of every PayReq, whatever the order
     * data contains.
     */
    private String appId;
    private IWXAPI wxapi;
    private ShareHandler shareHandler;

    /**
     * Reads the weixin_appid string resource and splits it on ':'. A single part is used as is,
     * four parts are indexed by BuildEnv.index(), and any other count falls back to the whole raw
     * string. For example, "a:b:c:d" with index 2 yields "c". The index must lie in 0 to 3, or the
     * array access throws.
     */
    public static synchronized String appId() {
        final String res = ResFinder.string(APPContext.get(), "weixin_appid");
        String id = res;
        final String[] ids = res.split(":");
        if (ids.length == 1) {
            id = ids[0];
        } else if (ids.length == 4) {
            id = ids[BuildEnv.index()];
        }
        Timber.d("id:%s", id);
        return id;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webview) {
        // Runs before the fields below are built, since they read the inherited activity.
        super.initialize(cordova, webview);

        // Hook event
        EventBus.getDefault().register(this);

        appId = appId();
        // Any action that runs before this point would find wxapi still null.
        wxapi = WXAPIFactory.createWXAPI(activity, appId);
        wxapi.registerApp(appId);
        shareHandler = new ShareHandler(activity);
    }

    @Override
    public void onDestroy() {
        // Unhook event
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected boolean onExecute(final String action, final JSONArray params, final CallbackWrapper callback) throws JSONException {
        final Action parsed;

        try {
            // valueOf is exact and case-sensitive, so the JavaScript action string must match a
            // constant name; an unknown name returns false to Cordova.
            parsed = Action.valueOf(action);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }

        switch (parsed) {
            case isInstalled:
                // Reports 1 or 0 rather than a boolean.
                callback.success(wxapi.isWXAppInstalled() ? 1 : 0);
                break;

            case login:
                // Expects an object at index 0 with required scope and state strings; a missing
                // key throws JSONException out of onExecute. Nothing is reported to the callback
                // here.
                final JSONObject loginParam = params.getJSONObject(0);

                final SendAuth.Req req = new SendAuth.Req();
                req.scope = loginParam.getString("scope");
                req.state = loginParam.getString("state");

                wxapi.sendReq(req);
                break;

            case launchMiniProgram:
                final JSONObject miniObject = params.getJSONObject(0);
                final WXLaunchMiniProgram.Req miniReq = new WXLaunchMiniProgram.Req();
                miniReq.userName = miniObject.getString("userName");
                // userName is required, while path defaults to an empty string and miniProgramType
                // to 0 when absent.
                miniReq.path = miniObject.optString("path");
                miniReq.miniprogramType = miniObject.optInt("miniProgramType", 0);
                wxapi.sendReq(miniReq);
                break;

            case pay:
                // Posts params[1] as a JSON body to the URL in params[0] on an IO thread and
                // checks the server envelope. PayObserver then builds and sends the pay request on
                // the main thread.
                Observable.just(params)
                        .map(new Function<JSONArray, JSONObject>() {
                            @Override
                            public JSONObject apply(JSONArray jsonArray) throws Exception {
                                final String url = params.getString(0);
                                final JSONObject json = params.getJSONObject(1);
                                // execute() blocks, which is why the chain subscribes on
                                // Schedulers.io(). On a non-2xx status the response is closed
                                // before the chain errors with the request-failed message.
                                final Response response = OkGo.post(url).upJson(json).execute();
                                if (!response.isSuccessful()) {
                                    response.close();
                                    throw new Exception("请求失败");
                                }
                                // A body that is not a JSON object throws JSONException, which
                                // also reaches PayObserver.onError.
                                return new JSONObject(response.body().string());
                            }
                        })
                        .map(new Function<JSONObject, JSONObject>() {
                            @Override
                            public JSONObject apply(JSONObject jsonObject) throws Exception {
                                // getString coerces numbers, so both 0 and "0" pass; a missing
                                // errcode or errmsg throws before any check.
                                final String errcode = jsonObject.getString("errcode");
                                final String errmsg = jsonObject.getString("errmsg");

                                // Only errcode "0" with data.success true lets the order data
                                // through. Any other case errors with the server's errmsg; for
                                // example, {errcode:"0", errmsg:"x", data:{success:false}} fails
                                // with "x".
                                if ("0".equals(errcode)) {
                                    final JSONObject data = jsonObject.getJSONObject("data");
                                    if (data.optBoolean("success")) {
                                        return data;
                                    }
                                }

                                throw new Exception(errmsg);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new PayObserver());
                break;

            case payWithOrder:
                final JSONObject order = params.getJSONObject(0);
                // The order is already in hand, so there is no network step and no thread switch;
                // PayObserver receives it on the thread that called onExecute.
                Observable.just(order)
                        .compose(bindToLifecycle())
                        .subscribe(new PayObserver());
                break;

            case shareText:
                Observable.just(params)
                        .map(new Function<JSONArray, Boolean>() {
                            @Override
                            public Boolean apply(JSONArray jsonArray) throws Exception {
                                final String text = params.getJSONObject(0).getString("text");
                                // optInt returns 0 for a missing or non-numeric second argument,
                                // so isTimeline is true only when it is exactly 1.
                                final boolean isTimeline = params.optInt(1) == 1;
                                // Runs on an IO thread; a false return becomes a parameter error
                                // in ShareObserver.
                                return shareHandler.shareText(isTimeline, text);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new ShareObserver());
                break;

            case shareImage:
                Observable.just(params)
                        .map(new Function<JSONArray, Boolean>() {
                            @Override
                            public Boolean apply(JSONArray jsonArray) throws Exception {
                                // The image location is taken from the url key.
                                final String path = params.getJSONObject(0).getString("url");
                                final boolean isTimeline = params.optInt(1) == 1;
                                return shareHandler.shareImage(isTimeline, path);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new ShareObserver());
                break;

            case shareWebPage:
                Observable.just(params)
                        .map(new Function<JSONArray, Boolean>() {
                            @Override
                            public Boolean apply(JSONArray jsonArray) throws Exception {
                                final JSONObject json = params.getJSONObject(0);
                                final boolean isTimeline = params.optInt(1) == 1;

                                final String title = json.getString("title");
                                final String description = json.getString("description");
                                // thumbData is required like the other fields; any missing key
                                // errors the chain and reaches ShareObserver.onError.
                                final String thumbData = json.getString("thumbData");
                                final String webpageUrl = json.getString("webpageUrl");

                                return shareHandler.shareWebPage(isTimeline, title, description, thumbData, webpageUrl);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new ShareObserver());
                break;

            case shareMusic:
                Observable.just(params)
                        .map(new Function<JSONArray, Boolean>() {
                            @Override
                            public Boolean apply(JSONArray jsonArray) throws Exception {
                                final JSONObject json = params.getJSONObject(0);
                                final boolean isTimeline = params.optInt(1) == 1;

                                final String title = json.getString("title");
                                final String description = json.getString("description");
                                final String thumbData = json.getString("thumbData");
                                final String musicUrl = json.getString("musicUrl");
                                final String musicDataUrl = json.getString("musicDataUrl");

                                return shareHandler.shareMusic(isTimeline, title, description, thumbData, musicUrl, musicDataUrl);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new ShareObserver());
                break;

            case shareMiniProgram:
                Observable.just(params)
                        .map(new Function<JSONArray, Boolean>() {
                            @Override
                            public Boolean apply(JSONArray jsonArray) throws Exception {
                                final JSONObject json = params.getJSONObject(0);

                                final String title = json.getString("title");
                                final String description = json.getString("description");
                                final String thumbData = json.getString("thumbData");
                                final String userName = json.getString("userName");
                                final String webpageUrl = json.getString("webpageUrl");
                                final String path = json.getString("path");
                                // This action has no timeline flag, and miniProgramType defaults
                                // to 0.
                                final int miniProgramType = json.optInt("miniProgramType");

                                return shareHandler.shareMiniProgram(title, description, thumbData, userName, webpageUrl, path, miniProgramType);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new ShareObserver());
                break;

        }

        // Every known action returns true, even when its result comes later or, as for login and
        // launchMiniProgram, not from this method.
        return true;
    }

    /**
     * Results go to the plugin's callback member. Type 1 succeeds with a JSONObject, and type 2
     * always succeeds with a String. Types 3 and 4 succeed on ERR_OK and otherwise fail with the
     * event code and a String message; type 3 succeeds with no payload when the response is null.
     * Other types are ignored. The casts assume each type carries that payload class.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWeixinEvent(WeixinEvent event) {
        switch (event.getType()) {
            case 1:
                if (event.getCode() == BaseResp.ErrCode.ERR_OK) {
                    callback.success((JSONObject) event.getResp());
                } else {
                    callback.error(event.getCode(), (String) event.getResp());
                }
                break;

            case 2:
                callback.success((String) event.getResp());
                break;

            case 3:
                if (event.getCode() == BaseResp.ErrCode.ERR_OK) {
                    if (event.getResp() == null) {
                        callback.success();
                    } else {
                        callback.success((String) event.getResp());
                    }
                } else {
                    callback.error(event.getCode(), (String) event.getResp());
                }
                break;

            case 4:
                if (event.getCode() == BaseResp.ErrCode.ERR_OK) {
                    callback.success((String) event.getResp());
                } else {
                    callback.error(event.getCode(), (String) event.getResp());
                }
                break;
        }
    }

    /**
     * Constant names are the exact action strings sent from JavaScript.
     */
    private enum Action {
        // 是否安装
        isInstalled,
        // 登录
        login,
        // 打开小程序
        launchMiniProgram,
        // 支付
        pay,
        // 支付
        payWithOrder,
        // 分享文本
        shareText,
        // 分享图片
        shareImage,
        // 分享链接
        shareWebPage,
        // 分享音乐
        shareMusic,
        // 分享小程序
        shareMiniProgram,
    }

    /**
     * A true result sends nothing, so callers hear only failures from this observer.
     */
    private class ShareObserver extends BaseCordovaPlugin.LoadObserver<Boolean> {
        @Override
        public void onNext(Boolean result) {
            if (!result) {
                callback.error("请检查参数");
            }
        }

        @Override
        public void onError(String msg) {
            callback.error(msg);
        }
    }

    /**
     * 支付结果回调逻辑
     */
    private class PayObserver implements Observer<JSONObject> {
        /**
         * The load dialog shown here is hidden in onError or onComplete.
         */
        @Override
        public void onSubscribe(Disposable d) {
            showLoadDialog();
        }

        @Override
        public void onNext(JSONObject jsonObject) {
            // Maps the server's field names onto PayReq. Missing fields become empty strings, and
            // packageValue defaults to Sign=WXPay. No success is reported here.
            final PayReq req = new PayReq();
            req.appId = appId;
            req.partnerId = jsonObject.optString("mch_id");
            req.prepayId = jsonObject.optString("prepay_id");
            req.packageValue = jsonObject.optString("packageValue", "Sign=WXPay");
            req.nonceStr = jsonObject.optString("nonce_str");
            req.timeStamp = jsonObject.optString("timestamp");
            req.sign = jsonObject.optString("app_sign");

            wxapi.sendReq(req);
        }

        @Override
        public void onError(Throwable e) {
            // Fails with code -1 and the exception message, such as the server's errmsg or the
            // request-failed text.
            callback.error(-1, e.getMessage());
            hideLoadDialog();
        }

        @Override
        public void onComplete() {
            hideLoadDialog();
        }
    }

}
