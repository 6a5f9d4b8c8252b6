/*
 * Runs items in list order, one at a time. start hands the first item to process, and each later
 * item goes out only when the subclass calls next, which calls onFinish once the list is used up.
 */
package com.dorlavio.szjc.sdk.download;

import com.dorlavio.szjc.sdk.SzjcSdk;
import com.velvalix.frame.download.DownloadManager;

import java.util.ArrayList;

public abstract class TaskQueue<T> {
    ArrayList<T> items;
    protected int index = 0;
    protected int count = 0;
    protected DownloadManager downloader;

    public TaskQueue(ArrayList<T> items) {
        this.items = items;
        downloader = DownloadManager.getInstance(SzjcSdk.getContext());
    }

    public void start() {
        if (items != null && items.size() > 0) {
            onStart();
            // count is fixed here, so items added after start are skipped, and next called before
            // start sees count 0 and goes straight to onFinish.
            count = items.size();
            T item = items.get(index++);
            process(item);
        } else {
            // An empty or null list finishes without onStart being called.
            onFinish();
        }
    }

    public void next() {
        if (index < count) {
            T item = items.get(index++);
            process(item);
        } else {
            onFinish();
        }
    }

    public abstract void process(T item);
    public abstract void onFinish();
    public abstract void onStart();
}
