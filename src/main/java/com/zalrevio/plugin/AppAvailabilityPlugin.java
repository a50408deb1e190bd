/*
 * Handles two JavaScript actions: "check" reports whether a target app is present, and "openApp"
 * launches one. A check argument containing a colon is treated as a URI and tested by asking the
 * package manager which activities can view it; any other argument is looked up as a package name.
 * openApp takes either a URI string, opened with a view intent, or a JSON object parsed into
 * Option that names a package, optionally an activity, and two string extras.
 */
package com.zalrevio.plugin;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.GsonInit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class AppAvailabilityPlugin extends BaseCordovaPlugin {

    /**
     * Constant names must equal the action strings sent from JavaScript exactly, since valueOf is
     * case-sensitive.
     */
    private enum Action {
        check,
        openApp
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        Action actionEnum;
        try {
            actionEnum = Action.valueOf(action);
        } catch (IllegalArgumentException e) {
            // An unknown action returns false and invokes no callback.
            return false;
        }

        switch (actionEnum) {
            case check:
                // getString throws JSONException when the first argument is missing, and that
                // exception leaves onExecute instead of reaching the callback.
                String packageNameOrScheme = args.getString(0);
                if (TextUtils.isEmpty(packageNameOrScheme)) {
                    callback.error("params must not be empty");
                    return true;
                }

                if (packageNameOrScheme.contains(":")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(packageNameOrScheme));
                        PackageManager packageManager = activity.getPackageManager();
                        List<ResolveInfo> activityList = packageManager.queryIntentActivities(intent, 0);
                        boolean installed = !activityList.isEmpty();
                        // Success carries the number 1 when at least one activity can handle the
                        // view intent, else 0.
                        callback.success(installed ? 1 : 0);
                    } catch (Exception e) {
                        callback.error(e.getMessage());
                    }
                } else {
                    try {
                        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageNameOrScheme, PackageManager.GET_ACTIVITIES);
                        boolean installed = packageInfo != null;
                        callback.success(installed ? 1 : 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        // A missing package counts as "not installed" and reports 0 rather than an
                        // error.
                        callback.success(0);
                    } catch (Exception e) {
                        callback.error(e.getMessage());
                    }
                }

                break;
            case openApp:
                // get(0) keeps the raw type so strings and objects take different branches; any
                // other type, such as a number, gets the "params is invalid" error.
                Object obj = args.get(0);
                if (obj instanceof String) {
                    String urlScheme = (String) obj;
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        callback.success();
                    } catch (Exception e) {
                        callback.error(e.getMessage());
                    }
                } else if (obj instanceof JSONObject) {
                    // Gson fills Option from the keys pkgName, atyName, token and extra; absent
                    // keys stay null.
                    Option option = GsonInit.fromJson(obj.toString(), Option.class);
                    if (TextUtils.isEmpty(option.getPkgName())) {
                        callback.error("pkgName must not be empty");
                        return true;
                    }
                    Intent intent;
                    if (TextUtils.isEmpty(option.getAtyName())) {
                        // Without an activity name the package's launch intent is used; null means
                        // no launchable activity was found, reported as not installed.
                        intent = activity.getPackageManager().getLaunchIntentForPackage(option.getPkgName());
                        if (intent == null) {
                            callback.error(option.getPkgName() + " not installed");
                            return true;
                        }
                    } else {
                        intent = new Intent();
                        intent.setClassName(option.getPkgName(), option.getAtyName());
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Both extras are put even when null, under the keys "token" and "mingyuan".
                    intent.putExtra("token", option.getToken());
                    intent.putExtra("mingyuan", option.getExtra());
                    activity.startActivity(intent);
                    callback.success();
                } else callback.error("params is invalid, params: " + args);

                break;
        }

        return true;
    }

    /**
     * Gson target for openApp's object form; field names must match the JSON keys, as no naming
     * annotations are present.
     */
    private static class Option {
        /**
         * 包名
         */
        private String pkgName;
        /**
         * activity名称
         */
        private String atyName;
        private String token;
        /**
         * 其他说明，mingyuan字段
         */
        private String extra;

        public String getPkgName() {
            return pkgName;
        }

        public void setPkgName(String pkgName) {
            this.pkgName = pkgName;
        }

        public String getAtyName() {
            return atyName;
        }

        public void setAtyName(String atyName) {
            this.atyName = atyName;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getExtra() {
            return extra;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }
    }
}
