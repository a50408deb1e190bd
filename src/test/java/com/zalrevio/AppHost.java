/*
 * Robolectric helpers for driving the app as the page would. start launches LauncherActivity,
 * follows the intent it fired into DaemonActivity and drains the main looper. appView reads
 * CordovaActivity's private web view by reflection, and plugin looks services up through its
 * PluginManager. call runs a plugin action like cordova.exec, collects every result in a Page,
 * then idles the looper so that posted main-thread work has run before the test asserts anything.
 */
package com.zalrevio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.activity.LauncherActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test host: starts the app from LauncherActivity and plays the page's part against the plugins
 * that DaemonActivity's PluginManager holds.
 */
public final class AppHost {

    /** LauncherActivity, then the DaemonActivity it opens, created, started and resumed. */
    public static ActivityController<DaemonActivity> start() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // This is the intent the launcher started during its own setup. DaemonActivity is built
        // from it, so it gets the same extras.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        ActivityController<DaemonActivity> controller = Robolectric.buildActivity(DaemonActivity.class, next).setup();
        idle();
        return controller;
    }

    public static CordovaWebView appView(CordovaActivity activity) {
        try {
            // Looked up on CordovaActivity itself, because getDeclaredField does not see inherited
            // fields from a subclass such as DaemonActivity. A missing field becomes an
            // AssertionError and fails the test.
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            return (CordovaWebView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends CordovaPlugin> T plugin(CordovaActivity activity, String service) {
        // The cast is unchecked: the caller's target type decides T, so a wrong type shows up as a
        // ClassCastException at the assignment, not here.
        return (T) appView(activity).getPluginManager().getPlugin(service);
    }

    /** cordova.exec(ok, fail, service, action, args) as the page would send it. */
    public static Page call(CordovaPlugin plugin, String action, Object... args) throws Exception {
        Page page = new Page();
        // The arguments are wrapped into a JSONArray in order, so call(p, "interruptDownload", 5L)
        // sends [5]. handled records execute's return value. Exceptions from execute reach the
        // caller unchanged.
        page.handled = plugin.execute(action, new JSONArray(Arrays.asList(args)), page);
        idle();
        return page;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void await(long timeoutMs, Callable<Boolean> condition) throws Exception {
        // A wall-clock deadline. Each pass idles the looper first, so main-thread posts from
        // background work have run before the condition is checked.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            // Checked after the condition, so a condition that becomes true on the last pass still
            // succeeds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            // Gives worker threads and server threads time to make progress between passes.
            Thread.sleep(20);
        }
    }

    /** The page's callback: records every result it is sent. */
    public static class Page extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();
        public boolean handled;

        public Page() {
            // A null web view with the id "page": the override below captures results instead of
            // sending them anywhere.
            super("page", null);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        public synchronized PluginResult last() {
            if (results.isEmpty()) {
                throw new AssertionError("no result");
            }
            return results.get(results.size() - 1);
        }

        public boolean ok() {
            // PluginResult stores its status as an int, so it is compared with the enum's ordinal.
            return last().getStatus() == PluginResult.Status.OK.ordinal();
        }

        /** A string result as sent; any other result as its JSON text. */
        public String message() {
            PluginResult result = last();
            // For example, success("connect success!") gives that text, while a JSONArray result
            // gives its JSON, ready for new JSONArray(...).
            return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
        }

        public synchronized int count() {
            return results.size();
        }
    }
}
