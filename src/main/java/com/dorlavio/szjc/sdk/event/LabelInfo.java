/*
 * Carries a title fixed by the constructor, a subtitle and a summary that can be set and start
 * null, and a count. The count stays at its default 0 because no method in this class assigns it.
 */
package com.dorlavio.szjc.sdk.event;

public class LabelInfo {
    public LabelInfo(String group) {
        title = group;
    }

    private String title;
    private String subtitle;
    private String summary;
    private int count;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getCount() {
        return count;
    }
}
