/*
 * Dispatches a Cordova action by reflection: onExecute scans the public methods, inherited ones
 * included, for an @Action whose value equals the action name, and invokes the match with the args
 * and callback. Exceptions from the handler are unwrapped so that MArgumentException reaches
 * MCordovaPlugin.execute as an error answer.
 */
package com.zalrevio.core;

import com.zalrevio.core.annotation.Action;
import com.zalrevio.core.exception.MArgumentException;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 插件基类: runs the public method whose @Action value is the action's name, with
 * (JSONArray, CallbackContext); false when no method has it.
 */
public abstract class BaseCordovaPlugin extends MCordovaPlugin {

    @Override
    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException, MArgumentException {
        for (Method method : getClass().getMethods()) {
            Action annotation = method.getAnnotation(Action.class);
            if (annotation == null || !annotation.value().equals(action)) {
                continue;
            }
            try {
                // The handler must take exactly (JSONArray, CallbackContext); any other signature
                // makes invoke throw IllegalArgumentException.
                method.invoke(this, args, callbackContext);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof JSONException) {
                    throw (JSONException) cause;
                }
                if (cause instanceof MArgumentException) {
                    throw (MArgumentException) cause;
                }
                // Any other failure from the handler, checked or not, is rethrown wrapped in a
                // RuntimeException.
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            return true;
        }
        return false;
    }
}
