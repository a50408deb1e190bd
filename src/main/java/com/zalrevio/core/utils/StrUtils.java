/*
 * Treats null, empty and whitespace-only text such as " \t" as empty.
 */
package com.zalrevio.core.utils;

public class StrUtils {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.toString().trim().length() == 0;
    }
}
