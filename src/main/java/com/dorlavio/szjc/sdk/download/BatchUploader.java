/*
 * Uploads a list of resources one at a time on top of TaskQueue. It starts an UploadTask for each
 * item and moves to the next item when that task reports success or failure.
 */
package com.dorlavio.szjc.sdk.download;

import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.velvalix.frame.download.callback.UploadCallback;

import java.util.ArrayList;
import java.util.List;

public abstract class BatchUploader extends TaskQueue<ResourceBean> {

    protected List<String> failures = new ArrayList<>();
    private int type;
    public BatchUploader(ArrayList<ResourceBean> items) {
        super(items);
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void process(ResourceBean resource) {
        // The type from setType becomes the task's source type, so it must be set before start to
        // reach any task.
        UploadTask uploadTask = new UploadTask(resource, type);
        uploadTask.setListener(new UploadCallback() {
            @Override
            public void onGetUrl(String url) {
                next();
            }

            @Override
            public void onError(String error) {
                // UploadTask reports errors with the resource id, so failures collects ids of
                // failed resources rather than messages.
                failures.add(error);
                next();
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(long totalSize, long completedSize, float progress) {

            }
        });
        uploadTask.start();
        ResourceSyncManager.getInstance().put(resource.getId(), uploadTask);
    }
}
