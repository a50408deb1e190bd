package com.zalrevio.bindview;

import android.app.Activity;

import com.zalrevio.bindview.finder.Finder;

/**
 * Runs the generated injector of an activity: the class named after it plus "$$Injector".
 */
public class ViewInjector {
    private static final Finder FINDER = new Finder();

    @SuppressWarnings("unchecked")
    public static void inject(Activity activity) {
        String name = activity.getClass().getName() + "$$Injector";
        Injector<Activity> injector;
        try {
            injector = (Injector<Activity>) Class.forName(name).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("no injector " + name, e);
        }
        injector.inject(activity, activity, FINDER);
    }
}
