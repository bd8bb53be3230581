package com.obdator.engine.httplib;

/**
 * One query parameter. The value may be null: buildUrl leaves such a pair out of the URL.
 */
public class WrSdkHttpClientPair {
    private final String name;
    private final String value;

    public WrSdkHttpClientPair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
