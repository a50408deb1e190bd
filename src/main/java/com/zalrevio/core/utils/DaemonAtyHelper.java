/*
 * Defers work for the Cordova host activity onto the main thread through RxJava. Each subscription
 * is added to the caller's CompositeDisposable, so disposing it drops work that has not yet run.
 * priorityPermissions first collects the listed permissions not yet granted, then requests them
 * all at once under PERMISSION_REQUEST_CODE.
 */
package com.zalrevio.core.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalrevio.core.base.CoreEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import org.apache.cordova.CordovaActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * DaemonActivity 的辅助: loads the page, tells when it has finished, asks for the permissions
 * that config.xml's preference PriorityPermissions lists (comma separated).
 */
public class DaemonAtyHelper {
    /**
     * This request code goes with the permission request, and the activity's result callback
     * receives it back.
     */
    public static final int PERMISSION_REQUEST_CODE = 10501;

    public static void loadUrl(final CordovaActivity activity, String launchUrl, CompositeDisposable disposables) {
        disposables.add(Observable.just(launchUrl)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String url) {
                        // observeOn posts this to the main thread's queue even when the caller is
                        // already on that thread, so loadUrl returns before loading starts.
                        activity.loadUrl(url);
                    }
                }));
    }

    /**
     * Posts CoreEvent 100 once the page's view is on the main thread's queue, unless the activity
     * is gone by then.
     */
    public static void checkWebFinish(View view, CompositeDisposable disposables) {
        disposables.add(Observable.just(view)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<View>() {
                    @Override
                    public void accept(View v) {
                        CoreEvent.post(100);
                    }
                }));
    }

    public static void priorityPermissions(final Activity activity, CompositeDisposable disposables, Map preferences) {
        // The preference is looked up by its lower-case key, so the map must hold names in lower
        // case.
        Object value = preferences.get("prioritypermissions");
        if (value == null) {
            return;
        }
        final List<String> lack = new ArrayList<>();
        // For example, " android.permission.CAMERA, ,android.permission.RECORD_AUDIO" yields the
        // two trimmed names. Empty items are skipped and granted permissions are dropped.
        for (String permission : value.toString().split(",")) {
            permission = permission.trim();
            if (!permission.isEmpty() && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                lack.add(permission);
            }
        }
        // Nothing is scheduled when every listed permission is already granted.
        if (lack.isEmpty()) {
            return;
        }
        disposables.add(Observable.just(lack)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<String>>() {
                    @Override
                    public void accept(List<String> permissions) {
                        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), PERMISSION_REQUEST_CODE);
                    }
                }));
    }
}
