package com.zalrevio.plugin.security;

import android.util.Base64;

/**
 * Base64 for keys and cipher text: encode gives one line, decode skips line breaks.
 */
public class Base64Utils {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }
}
