/*
 * Base for Cordova plugins that answer the page through a CallbackContext. Cordova calls execute,
 * which delegates to the subclass's onExecute and turns an MArgumentException into a {code, msg}
 * error with code -1, reporting the action as handled. Each success and error helper sends one
 * result. callback sends an OK result whose array starts with the status, so the page tells
 * outcomes apart by that first element rather than by the success or error path.
 */
package com.zalrevio.core;

import android.content.Context;

import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.exception.MArgumentException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插件基类: onExecute gets the page's CallbackContext; the helpers answer it.
 * callback(status, ...) sends [status, extra...] and keeps the page's callback when asked.
 */
public abstract class MCordovaPlugin extends CordovaPlugin {
    /**
     * This is the simple name of the concrete subclass, e.g. "FooPlugin" for a subclass FooPlugin,
     * and is used as a log tag.
     */
    protected final String TAG = getClass().getSimpleName();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            return onExecute(action, args, callbackContext);
        } catch (MArgumentException e) {
            error(callbackContext, getErrJson(e.getMessage()));
            // Returning true keeps Cordova from reporting an invalid action, since the page has
            // already received the error.
            return true;
        }
    }

    public abstract boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException, MArgumentException;

    protected Context getContext() {
        return cordova.getActivity();
    }

    protected void callbackResult(CallbackContext callbackContext, PluginResult result) {
        callbackContext.sendPluginResult(result);
    }

    protected void success(CallbackContext callbackContext) {
        callbackContext.success();
    }

    protected void success(CallbackContext callbackContext, String message) {
        callbackContext.success(message);
    }

    protected void success(CallbackContext callbackContext, boolean message) {
        // CallbackContext has no boolean success overload, so the OK result is built here
        // directly.
        callbackResult(callbackContext, new PluginResult(PluginResult.Status.OK, message));
    }

    protected void success(CallbackContext callbackContext, JSONObject message) {
        callbackContext.success(message);
    }

    protected void success(CallbackContext callbackContext, JSONArray message) {
        callbackContext.success(message);
    }

    protected void error(CallbackContext callbackContext, String message) {
        callbackContext.error(message);
    }

    protected void error(CallbackContext callbackContext, JSONObject message) {
        callbackContext.error(message);
    }

    protected void error(CallbackContext callbackContext, int code, String message) {
        callbackContext.error(getErrJson(code, message));
    }

    protected JSONObject getErrJson(String message) {
        return getErrJson(-1, message);
    }

    protected JSONObject getErrJson(int code, String message) {
        return CallbackWrapper.json(code, message);
    }

    /**
     * Sends [status, extra...] to the page's success callback, whatever the status.
     */
    protected void callback(int status, CallbackContext callbackContext, boolean keep, Object... extra) {
        // For example callback(2, ctx, true, "x") sends [2,"x"] and leaves the page's callback
        // registered for later results.
        JSONArray array = new JSONArray();
        array.put(status);
        for (Object o : extra) {
            array.put(o);
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, array);
        result.setKeepCallback(keep);
        callbackResult(callbackContext, result);
    }
}
