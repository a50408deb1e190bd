/*
 * Forwards page-view and custom-event tracking calls from JavaScript to the StatService analytics
 * SDK. initialize picks an app key from the "mta_key" string resource and starts the service once.
 * onExecute maps the action name to the Action enum and calls the matching StatService method with
 * the current activity and the name in args[0]. Event parameters in args[1] arrive either as a
 * JSON array, converted to a String array, or as a JSON object, converted to Properties; the
 * overload of resolveParams is chosen by which of the two is read.
 */
package com.zalrevio.plugin;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.BuildEnv;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;
import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MTAPlugin extends BaseCordovaPlugin {

    /**
     * Constant names must match the action strings exactly, because valueOf does the lookup; a new
     * action needs both a constant and a switch case.
     */
    private enum Action {
        trackPageViewBegin,
        trackPageViewEnd,
        trackCustomKeyValueEvent,
        trackCustomEvent,
        trackCustomKeyValueEventBegin,
        trackCustomKeyValueEventEnd,
        trackCustomEventBegin,
        trackCustomEventEnd,
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        String keys = ResFinder.string(cordova.getActivity(), "mta_key");
        // The resource holds one key or several separated by colons. A single key is used for
        // every build; otherwise BuildEnv.index() picks the entry, so "a:b" with index 1 gives
        // "b".
        String[] split = keys.split(":");
        String key = split.length == 1 ? split[0] : split[BuildEnv.index()];
        // 在应用启动的时候调用startStatService方法初始化MTA实例
        try {
            // Configuration is applied before startStatService: automatic exception capture off,
            // and debug mode and install channel taken from SystemHelper.
            StatConfig.setAutoExceptionCaught(false);
            StatConfig.setDebugEnable(SystemHelper.isDebug(activity));
            StatConfig.setInstallChannel(SystemHelper.getChannel(activity));
            StatService.startStatService(activity, key, "3.4.7");
            Timber.d("MMta初始化成功");
        } catch (MtaSDkException e) {
            // A startup failure is only logged; onExecute still forwards later calls to
            // StatService.
            Timber.d("MMta初始化失败:%s", e.getMessage());
        }

    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        Action parsed;
        try {
            // valueOf throws IllegalArgumentException for an unknown name, which becomes a false
            // return so Cordova treats the action as unhandled.
            parsed = Action.valueOf(action);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }

        switch (parsed) {
            case trackPageViewBegin:
                StatService.trackBeginPage(activity, args.getString(0));
                break;
            case trackPageViewEnd:
                StatService.trackEndPage(activity, args.getString(0));
                break;
            case trackCustomKeyValueEvent:
                // Key-value variants read args[1] as an object; plain variants read it as an
                // array.
                StatService.trackCustomKVEvent(activity, args.getString(0), resolveParams(args.getJSONObject(1)));
                break;
            case trackCustomEvent:
                StatService.trackCustomEvent(activity, args.getString(0), resolveParams(args.getJSONArray(1)));
                break;
            case trackCustomKeyValueEventBegin:
                StatService.trackCustomBeginKVEvent(activity, args.getString(0), resolveParams(args.getJSONObject(1)));
                break;
            case trackCustomKeyValueEventEnd:
                StatService.trackCustomEndKVEvent(activity, args.getString(0), resolveParams(args.getJSONObject(1)));
                break;
            case trackCustomEventBegin:
                StatService.trackCustomBeginEvent(activity, args.getString(0), resolveParams(args.getJSONArray(1)));
                break;
            case trackCustomEventEnd:
                StatService.trackCustomEndEvent(activity, args.getString(0), resolveParams(args.getJSONArray(1)));
                break;
            default:
                break;
        }

        // Returns true without using the callback; a missing argument throws JSONException from
        // getString, getJSONObject or getJSONArray before this point.
        return true;
    }

    private String[] resolveParams(JSONArray jsonArray) throws JSONException {
        // Copies elements in array order; an empty array gives an empty String array.
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.getString(i));
        }
        return list.toArray(new String[0]);
    }

    private Properties resolveParams(JSONObject jsonObject) throws JSONException {
        // Each key becomes a property holding its value as a string; an empty object yields empty
        // Properties.
        Properties properties = new Properties();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = jsonObject.getString(key);
            properties.setProperty(key, value);
        }
        return properties;
    }
}
