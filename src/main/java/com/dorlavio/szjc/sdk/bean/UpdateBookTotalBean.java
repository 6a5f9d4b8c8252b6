/*
 * Carries the reply of either update check: getTbList returns tb_list and getList returns list,
 * and each stays null until filled. error_code is a public int that is 0 until set.
 */
package com.dorlavio.szjc.sdk.bean;

import java.util.List;

/**
 * Reply of the update checks: tb_list (check_tbrenew.json) or list (tbVersion.json).
 */
public class UpdateBookTotalBean {
    private String _APP_RESULT_OPT_CODE;
    private List<UpdateBean> tb_list;
    private List<UpdateBean> list;

    public String get_APP_RESULT_OPT_CODE() {
        return _APP_RESULT_OPT_CODE;
    }

    public void set_APP_RESULT_OPT_CODE(String _APP_RESULT_OPT_CODE) {
        this._APP_RESULT_OPT_CODE = _APP_RESULT_OPT_CODE;
    }

    public List<UpdateBean> getTbList() {
        return tb_list;
    }

    public List<UpdateBean> getList() {
        return list;
    }

    public int error_code;
}
