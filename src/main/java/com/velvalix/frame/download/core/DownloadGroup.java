/*
 * Mutable bundle of items under an id; GroupDownloader reads the list and total size while it
 * runs.
 */
package com.velvalix.frame.download.core;

import java.util.ArrayList;

/** Files fetched together under one id; totalSize (bytes, 0 if unknown) is for the overall progress. */
public class DownloadGroup {
    private final String id;
    private ArrayList<DownloadItem> items = new ArrayList<>();
    private long totalSize;

    public DownloadGroup(String id) {
        this.id = id;
    }

    public String getId() { return id; }

    public ArrayList<DownloadItem> getItems() { return items; }

    /**
     * The list is stored, not copied, so later changes by the caller are seen by any
     * GroupDownloader reading it.
     */
    public void setItems(ArrayList<DownloadItem> items) { this.items = items; }

    public long getTotalSize() { return totalSize; }

    public void setTotalSize(long totalSize) { this.totalSize = totalSize; }
}
