/*
 * Stores one int in a private field that its only constructor assigns.
 */
package com.dorlavio.szjc.sdk.event;

public class IntValue {
    private int value;

    public IntValue(int v) {
        value = v;

    }
}
