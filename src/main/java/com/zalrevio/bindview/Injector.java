package com.zalrevio.bindview;

import com.zalrevio.bindview.finder.Finder;

/**
 * Implemented by each generated X$$Injector: binds host's layout, views and clicks, finding them
 * in source through finder.
 */
public interface Injector<T> {
    void inject(T host, Object source, Finder finder);
}
