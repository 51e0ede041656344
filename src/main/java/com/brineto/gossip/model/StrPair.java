package com.brineto.gossip.model;

/**
 * One key/value attribute of an analytics event.
 */
public class StrPair {

    public final String key;
    public final String value;

    public StrPair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
