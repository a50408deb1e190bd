/*
 * Application subclass that prepares the process before any activity runs and lets add-on modules
 * hook in. attachBaseContext installs MultiDex, records the instance for get(), and builds the
 * static list of AppInit objects named in an XML resource. Each AppInit then receives
 * attachBaseContext, and later onCreate after the built-in setup, in the order listed. Memory
 * callbacks are passed on to Glide's caches.
 */
package com.zalrevio.core;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Build;
import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bumptech.glide.Glide;
import com.getsentry.raven.android.Raven;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpHeaders;
import com.zalrevio.core.base.AppInit;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.core.utils.SystemHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * APP 公共信息设置
 */
public class APPContext extends Application {
    /**
     * Set in attachBaseContext, so get() returns null only if called before the application is
     * attached.
     */
    private static APPContext sAPPContext;
    //自定义 app 初始化类
    private static final List<AppInit> initList = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed before the reflective class loading in parseInitList, which may
        // need classes from secondary dex files.
        MultiDex.install(base);
        sAPPContext = this;
        parseInitList();
        for (AppInit init : initList) {
            init.attachBaseContext(base);
        }
    }

    public static APPContext get() {
        return sAPPContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // In debug builds every log line goes out under one fixed tag, with the original tag moved
        // into the message text.
        if (SystemHelper.isDebug(this)) {
            Timber.plant(new Timber.DebugTree() {
                @Override
                protected void log(int priority, String tag, @NonNull String message, Throwable t) {
                    super.log(priority, "APPCloud", "TAG: " + tag + ", Message: "
                            + message, t);
                }
            });
        }
        Raven.init(this);
        OkGo.getInstance().init(this);
        //设置为系统浏览器的 user-agent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The HTTP client sends the same user agent as the system WebView; this call needs API
            // 17 or later.
            HttpHeaders.setUserAgent(WebSettings.getDefaultUserAgent(this));
        }
        //设置webview 数据目录
        webViewDataDirectory();
        closeAndroidPDialog();
        // Module hooks run last, after logging, networking and WebView setup are in place.
        for (AppInit init : initList) {
            init.onCreate(this);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    //加载 AppInit 的子类
    private void parseInitList() {
        XmlResourceParser parser = null;
        try {
            // Each text node of app_init_items is taken as a fully qualified class name and
            // created through a no-argument constructor; the class must extend AppInit.
            parser = getResources().getXml(ResFinder.resId(this, "xml", "app_init_items"));
            // Starting at -1 makes the loop call next() before inspecting any event; an exception
            // at any entry stops parsing, and the classes already added are kept.
            int eventType = -1;
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.TEXT) {
                    String className = parser.getText();
                    if (!StrUtils.isEmpty(className)) {
                        Class<?> cls = Class.forName(className);
                        initList.add((AppInit) cls.newInstance());
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
    }

    //多进程时设置除主进程外的 webview 数据目录
    private void webViewDataDirectory() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        // From Android P a WebView data directory cannot be shared by several processes, so each
        // process other than the main one, whose name equals the package name, gets its own
        // suffix.
        String processName = SystemHelper.getProcessName(this);
        //判断进程，获取进程名
        if (!getPackageName().equals(processName)) {
            //设置另外一个进程的webview的数据目录名
            WebView.setDataDirectorySuffix(processName);
        }
    }

    @SuppressLint("PrivateApi")
    private void closeAndroidPDialog() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            // Marking the hidden-API warning as already shown keeps Android P from showing its
            // warning dialog; any reflection failure is printed and ignored.
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
