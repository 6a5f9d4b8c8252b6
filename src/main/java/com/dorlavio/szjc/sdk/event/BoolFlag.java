/*
 * Holds a private boolean read through isEnabled; this class has no setter or constructor that
 * assigns it.
 */
package com.dorlavio.szjc.sdk.event;

public class BoolFlag {
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }
}
