/*
 * Wraps a single byte in a public field that the constructor sets and callers may change.
 */
package com.dorlavio.szjc.sdk.event;

public class ByteValue {
    public byte value;

    public ByteValue(byte value) {
        this.value = value;
    }
}
