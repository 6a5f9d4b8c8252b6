/*
 * Starts bookmark uploads for a resource as UploadTask objects stored under the resource id in the
 * MapCache it extends. syncBookmarks also attaches a listener that logs analytics events at upload
 * start and finish when pageIndex is 1. syncBookmarksSilently stores and starts a task without
 * attaching any listener.
 */
package com.dorlavio.szjc.sdk.download;

import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.velvalix.frame.analytics.AnalyticsLogger;
import com.velvalix.frame.download.listener.UploadCallback;

/**
 * 资源同步（书签上传）管理
 */
public class ResourceSyncManager extends MapCache<UploadTask> {

    private static ResourceSyncManager instance;

    public ResourceSyncManager() {
    }

    public static ResourceSyncManager getInstance() {
        if (instance == null)
            instance = new ResourceSyncManager();
        return instance;
    }

    public void syncBookmarks(ResourceBean book, int pageIndex) {
        UploadTask uploadTask = new UploadTask(book);
        // The task is stored under the resource id before it starts.
        put(book.getId(), uploadTask);
        uploadTask.start();
        uploadTask.setListener(new UploadCallback() {
            @Override
            public void onStart() {
                // Only pageIndex 1 logs analytics events; for any other value the upload runs
                // without them.
                if (pageIndex == 1) {
                    AnalyticsLogger.logEvent("jx200035", "点击[教材同步]上传书签信息开始");
                }
            }

            @Override
            public void onFinish(String filePath) {
                if (pageIndex == 1) {
                    AnalyticsLogger.logEvent("jx200036", "点击[教材同步]上传书签信息结束");
                }
            }

            @Override
            public void onProgress(long soFarBytes, long totalBytes, float speed) {

            }

            @Override
            public void onError(String filePath) {

            }
        });
    }

    public void syncBookmarksSilently(ResourceBean book) {
        UploadTask uploadTask = new UploadTask(book);
        put(book.getId(), uploadTask);
        uploadTask.start();
    }
}
