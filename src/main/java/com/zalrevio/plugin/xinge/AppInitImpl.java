/*
 * Wires the Tencent push SDK (XGPush) into app startup. attachBaseContext passes the base context
 * to StubAppUtils. onCreate enables third-party push channels, loads Meizu and Xiaomi credentials
 * from string resources through idKey, sets debug flags from the build, tags the device and
 * registers for push. idKey returns one id/key pair per resource and picks by build environment
 * when four pairs are listed.
 */
package com.zalrevio.plugin.xinge;

import android.app.Application;
import android.content.Context;

import com.zalrevio.core.base.AppInit;
import com.zalrevio.core.utils.BuildEnv;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;
import com.tencent.android.otherPush.StubAppUtils;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import timber.log.Timber;

public class AppInitImpl implements AppInit {

    @Override
    public void attachBaseContext(Context base) {
        StubAppUtils.attachBaseContext(base);
    }

    // Parses "id|key" or "id1:id2:id3:id4|key1:key2:key3:key4" (one per build environment)
    private String[] idKey(Context context, String name) {
        // Both slots start null, and any value other than one pair or four matching pairs, such as
        // "a:b|x:y", returns them still null.
        String[] ret = new String[2];
        String value = ResFinder.string(context, name);
        // The pipe is escaped because split takes a regex. Trailing empty parts are dropped, so
        // "id|" yields one part and is rejected.
        String[] parts = value.split("\\|");
        if (parts.length == 2) {
            String[] ids = parts[0].split(":");
            String[] keys = parts[1].split(":");
            if (ids.length == keys.length) {
                if (ids.length == 1) {
                    ret[0] = ids[0];
                    ret[1] = keys[0];
                } else if (ids.length == 4) {
                    int index = BuildEnv.index();
                    // With "a:b:c:d|w:x:y:z" and index 2, this returns {"c", "y"}.
                    ret[0] = ids[index];
                    ret[1] = keys[index];
                }
            }
        }
        return ret;
    }

    @Override
    public void onCreate(Application application) {
        // 默认开启第三方推送
        XGPushConfig.enableOtherPush(application, true);
        // 开启华为推送调试模式
        XGPushConfig.setHuaweiDebug(SystemHelper.isDebug(application));
        // 魅族推送
        String[] mzIdKey = idKey(application, "mz_idkey");
        XGPushConfig.setMzPushAppId(application, mzIdKey[0]);
        XGPushConfig.setMzPushAppKey(application, mzIdKey[1]);
        // 小米推送
        String[] xmIdKey = idKey(application, "xm_idkey");
        XGPushConfig.setMiPushAppId(application, xmIdKey[0]);
        XGPushConfig.setMiPushAppKey(application, xmIdKey[1]);
        // 开启信鸽调试信息
        XGPushConfig.enableDebug(application, BuildEnv.current() != BuildEnv.release);
        XGPushManager.setTag(application, "XINGE");
        XGPushManager.registerPush(application, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Timber.e("注册成功，设备token为：%s", data);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Timber.e("注册失败，错误码：%s, 错误信息：%s", errCode, msg);
            }
        });
    }
}
