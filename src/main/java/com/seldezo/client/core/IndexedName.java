package com.seldezo.client.core;

/**
 * Index -1 means unset; set(-1, name) also leaves isSet false.
 */
public class IndexedName {
    private int index = -1;
    private String name;

    /// Get the index
    /// 
    /// If not set, the index will be -1
    public int getIndex() {
        return index;
    }

    /// Get the name
    public String getName() {
        return name;
    }

    /// Whether the index is set
    public boolean isSet() {
        return index != -1;
    }

    public void clear() {
        index = -1;
        name = null;
    }

    public void set(int index, String name) {
        this.index = index;
        this.name = name;
    }

    /**
     * A null source leaves this instance unchanged.
     */
    public void copyFrom(IndexedName src) {
        if (src != null) {
            index = src.index;
            name = src.name;
        }
    }
}
