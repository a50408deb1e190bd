package com.zalrevio.core.base;

import android.app.Application;
import android.content.Context;

/**
 * App 初始化项, listed by class name in res/xml/app_init_items and created by APPContext.
 */
public interface AppInit {

    void attachBaseContext(Context base);

    void onCreate(Application application);
}
