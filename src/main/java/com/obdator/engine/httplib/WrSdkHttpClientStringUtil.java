package com.obdator.engine.httplib;

/**
 * String helpers for building header values.
 */
public class WrSdkHttpClientStringUtil {
    /**
     * Joins the array with the separator, so ["a","b"] with "," gives "a,b" and an empty array
     * gives "". A null element is written as "null", as StringBuilder does.
     */
    public static String join(String[] array, String separator) {
        int len = array.length;
        if (len == 0) return "";

        StringBuilder out = new StringBuilder();
        out.append(array[0]);
        for (int i = 1; i < len; i++) {
            out.append(separator).append(array[i]);
        }
        return out.toString();
    }
}
