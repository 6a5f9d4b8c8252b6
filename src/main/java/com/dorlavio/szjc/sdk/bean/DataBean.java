/*
 * Maps the stamp reply: the outcome code, as in BaseBean but declared again here rather than
 * inherited, and a map holding the constants' version timestamp.
 */
package com.dorlavio.szjc.sdk.bean;

/**
 * Reply of the constants version stamp (SrcDataStamp).
 */
public class DataBean {
    private int _APP_RESULT_OPT_CODE;
    /**
     * Null when the reply has no result map; it has no setter.
     */
    private ResultMap _APP_RESULT_MAP;

    public int get_APP_RESULT_OPT_CODE() {
        return _APP_RESULT_OPT_CODE;
    }

    public void set_APP_RESULT_OPT_CODE(int _APP_RESULT_OPT_CODE) {
        this._APP_RESULT_OPT_CODE = _APP_RESULT_OPT_CODE;
    }

    public ResultMap get_APP_RESULT_MAP() {
        return _APP_RESULT_MAP;
    }

    public static class ResultMap {
        private long versionTimestamp;

        public long getVersionTimestamp() {
            return versionTimestamp;
        }
    }
}
