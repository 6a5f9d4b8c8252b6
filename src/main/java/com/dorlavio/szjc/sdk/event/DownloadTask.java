/*
 * Carries a download's id, title and DownloadData. It also holds state, errorCode, tag and
 * progress, which start at -1, -2, null and 0. setTaskType, setExtraCode and setSpeed write the
 * same fields as setErrorCode, setState and setTag, so each pair overwrites the other:
 * setTaskType(2) after setErrorCode(5) leaves getErrorCode() at 2.
 */
package com.dorlavio.szjc.sdk.event;

import com.velvalix.frame.download.data.DownloadData;

public class DownloadTask {

    /**
     * Leaves data null.
     */
    public DownloadTask(int taskId, String title) {
        this.title = title;
        this.taskId = taskId;
    }

    public DownloadTask(int taskId, String title, DownloadData data) {
        this.data = data;
        this.taskId = taskId;
        this.title = title;
    }

    private String tag;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    private int state = -1;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    private int errorCode = -2;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getTaskId() {
        return taskId;
    }

    private int progress = 0;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Delegates to the three-argument constructor with a null title.
     */
    public DownloadTask(int taskId, DownloadData downloadData) {
        this(taskId, null, downloadData);
    }

    /** The update task's names for errorCode (2 = a book task, which the shelf shows). */
    public void setTaskType(int taskType) {
        this.errorCode = taskType;
    }

    /** The update task's name for state. */
    public void setExtraCode(int extraCode) {
        this.state = extraCode;
    }

    /** The update task's name for tag, the speed text the shelf shows. */
    public void setSpeed(String speed) {
        this.tag = speed;
    }

    /**
     * These are public and mutable, so callers can change them directly as well as through the
     * constructors.
     */
    public int taskId;
    public DownloadData data;
    public String title;
}
