/*
 * Lets subclasses end their RxJava streams when the plugin is destroyed. bindToLifecycle applies
 * takeUntil on a PublishSubject that onDestroy fires, which completes each bound stream
 * downstream.
 */
package com.zalrevio.core.rxlifecycle_cordova;

import com.zalrevio.core.base.BaseCordovaPlugin;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.subjects.PublishSubject;

/**
 * BaseCordovaPlugin whose streams end when the plugin is destroyed.
 */
public abstract class RxBaseCordovaPlugin extends BaseCordovaPlugin {
    private final PublishSubject<Object> destroyed = PublishSubject.create();

    public <T> ObservableTransformer<T, T> bindToLifecycle() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                return upstream.takeUntil(destroyed);
            }
        };
    }

    @Override
    public void onDestroy() {
        // This fires before super.onDestroy. A PublishSubject does not replay, so a stream bound
        // after this point is not ended by it.
        destroyed.onNext(true);
        super.onDestroy();
    }
}
