package com.zalrevio.core.util;

import com.zalrevio.core.APPContext;
import com.zalrevio.core.utils.ResFinder;

/**
 * 资源查找 by name in the app's package; 0 when absent.
 */
public class ResourceUtils {

    public static int drawable(String name) {
        return ResFinder.drawableId(APPContext.get(), name);
    }
}
