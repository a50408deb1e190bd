/*
 * Resolves resource names to ids in the source's own package and looks views up by those ids,
 * where the source is either an Activity or a View; findView builds on resourceId, and both take
 * their Context from the source.
 */
package com.zalrevio.bindview.finder;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Finds resources and views by name in a source: an Activity or a View.
 */
public class Finder {

    public int resourceId(Object source, String name, String type) {
        Context context = getContext(source);
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public View findView(Object source, String name) {
        int id = resourceId(source, name, "id");
        View view = source instanceof Activity ? ((Activity) source).findViewById(id) : ((View) source).findViewById(id);
        if (view == null) {
            throw new IllegalStateException("view " + name + " not found");
        }
        return view;
    }

    private static Context getContext(Object source) {
        // Any source that is not an Activity is cast to View, so any other type fails with
        // ClassCastException.
        return source instanceof Activity ? (Context) source : ((View) source).getContext();
    }
}
