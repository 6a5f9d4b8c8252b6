/*
 * Holds the one integer outcome code parsed from a server reply, with a plain getter and setter
 * and no other state.
 */
package com.dorlavio.szjc.sdk.bean;

/**
 * The result code every server reply carries (110 = success).
 */
public class BaseBean {
    private int _APP_RESULT_OPT_CODE;

    public int get_APP_RESULT_OPT_CODE() {
        return _APP_RESULT_OPT_CODE;
    }

    public void set_APP_RESULT_OPT_CODE(int _APP_RESULT_OPT_CODE) {
        this._APP_RESULT_OPT_CODE = _APP_RESULT_OPT_CODE;
    }
}
