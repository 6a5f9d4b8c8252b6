/*
 * Holds four string fields that are set one by one. No getters are declared, so nothing in this
 * class reads the values back.
 */
package com.zalvobex.evaluatesdk;

/** Where the evaluation page is told to turn to (the "TurnTo" call to callHtml). */
public class TurnToBean {

    private String bookId;
    private String unitId;
    private String practiceId;
    private String stick;

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setPracticeId(String practiceId) {
        this.practiceId = practiceId;
    }

    public void setStick(String stick) {
        this.stick = stick;
    }
}
