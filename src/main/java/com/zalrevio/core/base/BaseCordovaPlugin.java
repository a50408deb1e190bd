/*
 * Base for Cordova plugins that answer through a CallbackWrapper. execute builds a new wrapper for
 * each call, stores it in the callback field and passes it to onExecute, so the field refers to
 * the most recent call. The class also keeps the hosting activity from initialize and a lazily
 * built, non-cancelable progress dialog. Permission requests and their results go through
 * PermissionRequester under codes drawn from a static counter.
 */
package com.zalrevio.core.base;

import android.app.Activity;
import android.app.ProgressDialog;

import com.zalrevio.core.utils.PermissionRequester;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 插件基类: execute() wraps the page's callback and hands the action to onExecute.
 */
public abstract class BaseCordovaPlugin extends CordovaPlugin {
    protected Activity activity;
    /**
     * This is replaced on every execute, so code that answers later must keep the wrapper it was
     * handed.
     */
    protected CallbackWrapper callback;
    private ProgressDialog loadDialog;
    private static int requestCode = 1000; // shared: PermissionRequester keys pending requests by code

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        activity = cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        callback = new CallbackWrapper(callbackContext);
        return onExecute(action, args, callback);
    }

    protected abstract boolean onExecute(String action, JSONArray params, CallbackWrapper callback) throws JSONException;

    protected void runOnUiThread(Runnable runnable) {
        cordova.getActivity().runOnUiThread(runnable);
    }

    protected void showLoadDialog() {
        if (loadDialog == null) {
            // The dialog is built on the first show with the activity set in initialize, so
            // initialize must have run first.
            loadDialog = new ProgressDialog(activity);
            loadDialog.setCancelable(false);
        }
        loadDialog.show();
    }

    protected void hideLoadDialog() {
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.dismiss();
        }
    }

    /**
     * Asks for the permissions through Cordova; granted() runs at once when all are held.
     */
    public void requestPermission(PermissionRequester.Callback permissionCallback, String... permissions) {
        // The post-increment gives each request its own code, e.g. 1000 then 1001. Because the
        // counter is static, codes stay distinct across plugin instances.
        PermissionRequester.request(this, requestCode++, permissionCallback, permissions);
    }

    /**
     * As above; a denial or cancel that the callback does not handle answers the page with an error.
     */
    public void requestPermission(final CallbackWrapper callbackWrapper, final PermissionRequester.Callback permissionCallback, String... permissions) {
        // Only granted is passed on to permissionCallback. denied and cancel answer the page
        // through the given wrapper instead.
        requestPermission(new PermissionRequester.Callback() {
            @Override
            public void granted() {
                permissionCallback.granted();
            }

            @Override
            public void denied(String[] denied) {
                callbackWrapper.error(-1, "权限被拒绝");
            }

            @Override
            public void cancel(String[] canceled) {
                callbackWrapper.error(-1, "权限请求被取消");
            }
        }, permissions);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Cordova delivers the permission result here. It is passed on so that the request made
        // under that code gets its answer.
        PermissionRequester.onResult(this, requestCode, permissions, grantResults);
    }

    public abstract static class LoadObserver<T> implements Observer<T> {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public abstract void onNext(T t);

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
            onError(e.getMessage());
        }

        public abstract void onError(String errorMsg);

        @Override
        public void onComplete() {
        }
    }
}
