/*
 * Pairs display text with a BaseSyncTask target and a selected flag. All three are public and
 * mutable, and the two-argument constructor starts the item unselected.
 */
package com.dorlavio.szjc.sdk.event;

import com.dorlavio.szjc.sdk.sync.BaseSyncTask;

public class LinkItem {

    public String text;
    public BaseSyncTask target;
    public boolean selected;

    public LinkItem(String text, BaseSyncTask target) {
        this(text, target, false);
    }

    public LinkItem(String text, BaseSyncTask target, boolean selected) {
        this.text = text;
        this.target = target;
        this.selected = selected;
    }
}
