/*
 * Carries one boolean isQuit flag, false until setQuit changes it.
 */
package com.dorlavio.szjc.simple.bean;

public class QuitEvent {
    private boolean isQuit;
    public boolean isQuit() {
        return isQuit;
    }
    public void setQuit(boolean quit) {
        isQuit = quit;
    }
}
