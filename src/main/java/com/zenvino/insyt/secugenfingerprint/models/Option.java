package com.zenvino.insyt.secugenfingerprint.models;

/**
 * A choice in a list: a key and the text shown for it.
 */
public class Option {
    /**
     * Only value has a getter, so key is never read through this class.
     */
    private final String key;
    private final String value;

    public Option(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
