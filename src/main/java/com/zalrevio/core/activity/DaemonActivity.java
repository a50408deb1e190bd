/*
 * Main Cordova activity that hosts the app's web view and coordinates startup. onCreate may show
 * SplashActivity for a result, then builds the web view and loads the launch URL. When the splash
 * returns OK, permission requests follow, and the first onPageFinished message triggers the finish
 * check. The Rx subscriptions started through DaemonAtyHelper share one CompositeDisposable, which
 * is disposed in onDestroy.
 */
package com.zalrevio.core.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.DaemonAtyHelper;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;

import io.reactivex.disposables.CompositeDisposable;

import java.util.Locale;

import org.apache.cordova.CordovaActivity;

/**
 * 守护 APP 运行的 activity,APP 加载完成的关键
 */
@SuppressWarnings("deprecation")
public class DaemonActivity extends CordovaActivity {
    /**
     * Guards onMessage so the page-finished handling runs once per activity instance.
     */
    private boolean isPageFinished;
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash is shown only on a fresh start, not when the activity is recreated from saved
        // state; 10101 must match the code checked in onActivityResult.
        if (savedInstanceState == null && PrefsHelper.getPrefs(AppPrefs.class).isOpenSplash()) {
            SplashActivity.start(this, 10101);
        }
        SystemHelper.autoSetWebViewEngine(preferences);
        initView();
        DaemonAtyHelper.loadUrl(this, launchUrl, disposables);
    }

    private void initView() {
        appView = this.makeWebView();
        appView.getView().setId(ResFinder.generateViewId());
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A layoutId of 0 means no debug layout, and the web view then fills the activity by
        // itself; otherwise it is placed inside that layout's content FrameLayout.
        int layoutId = ResFinder.layoutId(this, "layout_debug_tools");
        if (layoutId == 0) {
            this.setContentView(appView.getView());
        } else {
            this.setContentView(layoutId);
            FrameLayout content = (FrameLayout) ResFinder.findViewById(this,"content");
            content.addView(appView.getView());
        }
        // The web view is initialised only once, and the Cordova interface learns of its plugin
        // manager afterwards.
        if (!appView.isInitialized()) {
            appView.init(cordovaInterface, pluginEntries, preferences);
        }
        cordovaInterface.onCordovaInit(appView.getPluginManager());
        // Wire the hardware volume controls to STREAM_MUSIC if configured
        // in the config.xml
        if ("media".equals(preferences.getString("DefaultVolumeStream", "").toLowerCase(Locale.ENGLISH))) {
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        appView.getView().requestFocusFromTouch();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 10101 && resultCode == RESULT_OK) {
            // Permission requests wait until the splash closes with RESULT_OK; all preferences are
            // passed to the helper.
            DaemonAtyHelper.priorityPermissions(this, disposables, preferences.getAll());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == DaemonAtyHelper.PERMISSION_REQUEST_CODE) {
            // The first denied permission posts event code 1200 once and ends the loop; if all are
            // granted nothing is posted.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    CoreEvent.post(1200, "权限获取失败");
                    return;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if (disposables != null) {
            disposables.dispose();
        }
        super.onDestroy();
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Only the first onPageFinished message is handled here; later ones and other ids go
        // straight to Cordova's handler.
        if (!isPageFinished && "onPageFinished".equals(id)) {
            //添加白色背景
            appView.getView().setBackgroundColor(Color.WHITE);
            DaemonAtyHelper.checkWebFinish(appView.getView(), disposables);
            isPageFinished = true;
        }
        return super.onMessage(id, data);
    }
}
