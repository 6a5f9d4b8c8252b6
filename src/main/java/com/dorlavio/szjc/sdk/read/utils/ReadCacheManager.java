/*
 * A lazily created single instance whose clear hands cache removal to PdfPageView.clearCache.
 * getInstance is synchronized, so concurrent first calls still create only one instance.
 */
package com.dorlavio.szjc.sdk.read.utils;

import com.velvalix.frame.pdf.view.PdfPageView;

/**
 * The files a reading session leaves in the cache (the reader's copies of opened and downloaded
 * documents); clear deletes them when the reader closes.
 */
public class ReadCacheManager {
    private static ReadCacheManager instance;

    public static synchronized ReadCacheManager getInstance() {
        if (instance == null) {
            instance = new ReadCacheManager();
        }
        return instance;
    }

    public void clear() {
        PdfPageView.clearCache();
    }
}
