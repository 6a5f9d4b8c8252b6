/*
 * Holds an index fixed by the constructor, a public label, and an offset that starts at -1 and can
 * only be written here. The constructor always replaces the -1 initializer on index.
 */
package com.dorlavio.szjc.sdk.event;

public class IndexState {

    public IndexState(int index) {
        this.index = index;
    }

    public String label;

    public int getIndex() {
        return index;
    }

    private int index = -1;
    private int offset = -1;

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
