/*
 * Hooks crash capture into app startup: onCreate installs the crash handler through
 * CrashCaptor.init, and attachBaseContext does nothing.
 */
package com.zalrevio.plugin.tianyan;

import android.app.Application;
import android.content.Context;

import com.zalrevio.core.base.AppInit;
import com.zalrevio.plugin.tianyan.utils.CrashCaptor;

public class AppInitImpl implements AppInit {

    @Override
    public void onCreate(Application application) {
        CrashCaptor.init(application);
    }

    @Override
    public void attachBaseContext(Context base) {

    }
}
