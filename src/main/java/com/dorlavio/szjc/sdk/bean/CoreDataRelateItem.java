/*
 * Wraps the entries that one key of a constant relation selects, and gives them out only as
 * copies.
 */
package com.dorlavio.szjc.sdk.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one constant that belong to one key of another (e.g. the subjects of a stage).
 */
public class CoreDataRelateItem {
    private List<CoreItem> content;


    /** A fresh copy each call: callers add a "全部" entry and change the selection. */
    public ArrayList<CoreItem> getContent() {
        ArrayList<CoreItem> list = new ArrayList<>();
        if (content != null) {
            // Each entry is rebuilt from key and value, so select is reset to false and callers'
            // edits stay out of the shared CoreData.
            for (CoreItem item : content) list.add(new CoreItem(item.getKey(), item.getValue()));
        }
        return list;
    }
}
