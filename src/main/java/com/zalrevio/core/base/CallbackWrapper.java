/*
 * Sends Cordova plugin results with one shared keep-callback flag. Every success and error
 * overload builds a PluginResult and hands it to send, which stamps the current keep value before
 * delivery. Because keep returns this, a call such as callback.keep(true).success(x) keeps the
 * page's callback for more results. The flag stays set for later sends until keep(false) is
 * called.
 */
package com.zalrevio.core.base;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a CallbackContext. keep(true) keeps the page's callback alive for the next result;
 * error(code, msg) sends {"code": code, "msg": msg}.
 */
public class CallbackWrapper {
    private final CallbackContext callbackContext;
    /**
     * The flag starts false, so by default each result is the last one the page's callback
     * receives.
     */
    private boolean keep;

    public CallbackWrapper(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    public CallbackWrapper keep(boolean keep) {
        this.keep = keep;
        return this;
    }

    public void success() {
        send(new PluginResult(PluginResult.Status.OK));
    }

    public void success(int message) {
        send(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(String message) {
        send(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(boolean message) {
        send(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONObject message) {
        send(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONArray message) {
        send(new PluginResult(PluginResult.Status.OK, message));
    }

    /**
     * Uses the same {code, msg} shape as error(int, String) but on the success path, e.g.
     * success(0, "ok") sends {"code":0,"msg":"ok"}.
     */
    public void success(int code, String message) {
        send(new PluginResult(PluginResult.Status.OK, json(code, message)));
    }

    public void error(String message) {
        send(new PluginResult(PluginResult.Status.ERROR, message));
    }

    public void error(int code, String message) {
        send(new PluginResult(PluginResult.Status.ERROR, json(code, message)));
    }

    /** {"code": code, "msg": message}, the error shape every plugin answers with. */
    public static JSONObject json(int code, String message) {
        JSONObject object = new JSONObject();
        try {
            object.put("code", code);
            object.put("msg", message);
        } catch (JSONException e) {
            // A null message leaves "msg" out, because put with a null value removes the key.
            e.printStackTrace();
        }
        return object;
    }

    private void send(PluginResult result) {
        result.setKeepCallback(keep);
        callbackContext.sendPluginResult(result);
    }
}
