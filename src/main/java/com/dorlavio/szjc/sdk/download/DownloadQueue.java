/*
 * Downloads a queue of resources. For each item, process creates a ResourceDownloader with the
 * queue's priority, starts it and registers it with ResourceDownloadManager under the item's id.
 * It advances with next() whether the item succeeds or fails.
 */
package com.dorlavio.szjc.sdk.download;

import com.dorlavio.szjc.sdk.bean.ResourceBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 队列下载
 */
public abstract class DownloadQueue extends TaskQueue<ResourceBean> {
    /**
     * Created on the first error, so it stays null when nothing failed. It holds the error strings
     * passed to onError.
     */
    protected List<String> failedUrls;
    /**
     * Applies to downloaders created after setPriority is called.
     */
    private int priority;
    private String tag = "DownLoadQueue";

    public DownloadQueue(ArrayList<ResourceBean> tasks) {
        super(tasks);
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public void process(ResourceBean task) {
        ResourceDownloader downloader = new ResourceDownloader(ResourceDownloadManager.getInstance().downloader, task, priority);
        downloader.setListener(new com.velvalix.frame.download.listener.DownloadListener() {
            @Override
            public void onStart(long totalSize, long readSize, float readCount) {
            }

            @Override
            public void onProgress(long current, long totalSize, float progress, String speedStr) {

            }

            @Override
            public void onPause() {

            }

            @Override
            public void onSuccess(File file) {
              next();
            }

            @Override
            public void onError(String error) {
                if (failedUrls == null) failedUrls = new ArrayList<String>(3);
                failedUrls.add(error);
                next();
            }
        });
        // Started before it is registered with the manager.
        downloader.start();
        ResourceDownloadManager.getInstance().addDownloader(task.getId(), downloader);
    }
}
