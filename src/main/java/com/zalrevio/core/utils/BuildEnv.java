package com.zalrevio.core.utils;

import com.zalrevio.core.APPContext;

import org.apache.cordova.ConfigXmlParser;

/**
 * 构建环境, named by the config.xml preference BuildEnv (release when absent or unknown).
 * index() picks one of four ids or keys in "k0:k1:k2:k3" strings.
 */
public enum BuildEnv {
    dev, test, uat, release;

    public static BuildEnv current() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(APPContext.get());
        String name = parser.getPreferences().getString("BuildEnv", release.name());
        for (BuildEnv env : values()) {
            if (env.name().equalsIgnoreCase(name)) {
                return env;
            }
        }
        return release;
    }

    public static int index() {
        return current().ordinal();
    }
}
