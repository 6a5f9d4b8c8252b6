/*
 * A single callback that receives the state text as a plain string.
 */
package com.dorlavio.szjc.sdk.bean;

/**
 * Told about the user state text the sdk posts (TextValue).
 */
public interface IUserState {
    void stateInfo(String state);
}
