/*
 * Pairs a constant's key with its display text plus a mutable selection flag; key and value are
 * fixed once built.
 */
package com.dorlavio.szjc.sdk.bean;

/**
 * One entry of a constant list (key and shown value); select marks the chosen one in a filter.
 */
public class CoreItem {
    private String key;
    private String value;
    private boolean select;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean getSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public CoreItem(String key, String value) {
        // Entries built this way start unselected.
        this(key, value, false);
    }

    public CoreItem(String key, String value, boolean select) {
        this.key = key;
        this.value = value;
        this.select = select;
    }

    /** Shown by list pickers. */
    @Override
    public String toString() {
        // Returns null when the entry has no value.
        return value;
    }
}
