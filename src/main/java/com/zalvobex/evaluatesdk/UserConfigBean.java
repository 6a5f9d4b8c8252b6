/*
 * Holds the user, book and server settings as ten string fields, each filled by its own setter. No
 * getters or checks are declared here, so values are kept exactly as given, null included, and
 * nothing in this class reads them back.
 */
package com.zalvobex.evaluatesdk;

/** The user and book settings the evaluation page asks for with getUserConfig. */
public class UserConfigBean {

    private String userName;
    private String userId;
    private String bookId;
    private String unitId;
    private String practiceId;
    /**
     * Both URLs are plain strings; nothing here checks their form.
     */
    private String dataUrl;
    private String serverUrl;
    private String accessKey;
    private String accessToken;
    private String stick;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setPracticeId(String practiceId) {
        this.practiceId = practiceId;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setStick(String stick) {
        this.stick = stick;
    }
}
