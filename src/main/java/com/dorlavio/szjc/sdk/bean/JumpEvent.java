/*
 * Carries a tab position that is fixed at construction, and an optional action string that stays
 * null until setAction is called.
 */
package com.dorlavio.szjc.sdk.bean;

/**
 * Asks the book screens to show tab pos (posted on EventBus).
 */
public class JumpEvent {
    private int pos;
    private String action;

    public int getPos() {
        return pos;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public JumpEvent(int pos) {
        this.pos = pos;
    }
}
