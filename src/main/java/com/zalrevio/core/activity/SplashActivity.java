/*
 * Full-screen startup image that DaemonActivity shows for a result. It listens on the default
 * EventBus, and event code 100 starts a 2000 ms timer. When the timer fires, the activity tries
 * the ads page, then the guide page, and finishes with RESULT_OK whichever path is taken, which
 * lets DaemonActivity go on to permissions. Back presses are ignored, so only that event can close
 * it.
 */
package com.zalrevio.core.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.zalrevio.core.R;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * 启动图页面
 * 收到事件总线的事件后延时关闭，并尝试跳往广告页或引导页
 */
public class SplashActivity extends Activity implements Consumer<Long> {
    /**
     * Holds the close timer so onDestroy can cancel it if the activity goes away before the delay
     * ends.
     */
    private Disposable closeTimer;

    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SplashActivity.class), requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_splash);
        ImageView imageView = findViewById(R.id.image_view);
        // The image comes from a drawable named screen, looked up by name at runtime.
        imageView.setImageResource(ResFinder.drawableId(this, "screen"));
    }

    @Override
    protected void onDestroy() {
        if (closeTimer != null) {
            closeTimer.dispose();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoreEvent(CoreEvent event) {
        if (event.code == 100) {
            closeTimer = Observable.timer(2000, TimeUnit.MILLISECONDS).subscribe(this);
        }
    }

    @Override
    public void onBackPressed() {
        //拦截返回键操作
    }

    @Override
    public void accept(Long tick) throws Exception {
        // Each branch finishes with RESULT_OK; the early returns only decide whether the guide is
        // tried after the ads page.
        if (toAdsAty()) {
            finishAndSetResult();
            return;
        }
        if (toGuideAty()) {
            finishAndSetResult();
            return;
        }
        finishAndSetResult();
    }

    private void finishAndSetResult() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    //返回值为是否可跳往 广告页
    private boolean toAdsAty() {
        AppPrefs prefs = PrefsHelper.getPrefs(AppPrefs.class);
        //跳往广告页
        String adsPath = prefs.getAdsPath();
        //路径为空,不再显示广告页
        if (TextUtils.isEmpty(adsPath)) {
            return false;
        }
        //路径无效,则不显示广告页
        File file = new File(adsPath);
        // The ads page needs an existing regular file at the stored path and a non-empty config;
        // any missing piece returns false.
        if (!(file.exists() && file.isFile())) {
            return false;
        }
        //广告页配置
        String adsConfig = prefs.getAdsConfig();
        if (TextUtils.isEmpty(adsConfig)) {
            return false;
        }
        try {
            // The ads module is reached by reflection through a static start(Context, boolean)
            // method, whose boolean result is returned; if the class or method is absent, or the
            // call throws, the result is false.
            Class<?> adsActivityClass = Class.forName("com.zalrevio.plugin.ads.AdsActivity");
            Method method = adsActivityClass.getMethod("start", Context.class, boolean.class);
            return (boolean) method.invoke(null, this, false);
        } catch (Exception e) {
            Timber.d("未添加广告页插件");
        }
        return false;
    }

    private boolean toGuideAty() {
        if (SystemHelper.canLaunchGuide(this)) {
            try {
                // Starting by class name throws when the guide activity is not in the app, which
                // is caught and reported as false.
                Intent intent = new Intent();
                intent.setClassName(this, "com.zalrevio.plugin.guide.GuideActivity");
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Timber.d("未添加引导页插件");
            }
        }
        return false;
    }
}
