/*
 * Wraps the entries of one constant and hands them out only as copies.
 */
package com.dorlavio.szjc.sdk.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one constant (1012 publisher, 1009 subject, 1007 stage, ...).
 */
public class CoreDataItem {
    private List<CoreItem> content;


    /** A fresh copy each call: callers add a "全部" entry and change the selection. */
    public ArrayList<CoreItem> getContent() {
        ArrayList<CoreItem> list = new ArrayList<>();
        if (content != null) {
            // The copies use the two-argument constructor, so each starts with select false
            // whatever the held entry had, and changes never reach the held list.
            for (CoreItem item : content) list.add(new CoreItem(item.getKey(), item.getValue()));
        }
        return list;
    }
}
