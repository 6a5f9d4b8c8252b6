/*
 * Wraps one package-private boolean, false by default, with a getter and a setter.
 */
package com.dorlavio.szjc.sdk.event;

public class ToggleState {
    boolean active;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
