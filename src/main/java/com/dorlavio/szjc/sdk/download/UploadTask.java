/*
 * Uploads one ResourceBean's cached file in the background and turns the transfer's callbacks into
 * EventBus events and a database update. start resolves the file and device, then hands the upload
 * to a pool thread. On success the inner callback removes the task from ResourceSyncManager, posts
 * a completion event, marks the resource finished and forwards the URL to the optional listener.
 */
package com.dorlavio.szjc.sdk.download;

import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.DeviceEntity;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.event.ResourceDownloadTask;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.download.callback.UploadCallback;
import com.velvalix.frame.download.data.DownloadData;
import com.velvalix.frame.download.upload.RequestBodyProvider;
import com.velvalix.frame.utils.log.Logger;
import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.thread.ThreadPoolManager;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class UploadTask {
    private ResourceBean resource;
    private RequestBodyProvider task;
    public UploadCallback listener;
    private File file;
    private DeviceEntity device;
    private String localPath;
    private int sourceType;
    private UploadCallback callback = new UploadCallback() {
        @Override
        public void onStart() {
            Logger.log("upload", "onStart");
        }

        @Override
        public void onProgress(long totalSize, long completedSize, float progress) {
            Logger.log("upload", "onProgress=" + progress);
            // An event goes out only when the whole percentage changes: 12.3 posts 12, 12.9 is
            // skipped, and 13.0 posts 13.
            if (UploadTask.this.progress != (int)progress) {
                UploadTask.this.progress = (int)progress;
                postEvent(3);
            }
        }

        @Override
        public void onGetUrl(String url) {
            Logger.log("upload", "onGetUrl:" + url);
            ResourceSyncManager.getInstance().remove(resource.getId());
            postEvent(2);
            // The finished state is saved only for resources with an id, under the current user.
            if(!EmptyUtil.isEmpty(resource.getId())) {
                BookDatabase.getInstance().updateResourcePosition(SessionManager.getInstance().getUserId(), resource.getId(),
                        DownloadConstants.STATE_FINISHED, resource.getResourcePosition());
            }
            if (listener != null) {
                listener.onGetUrl(url);
            }
        }

        @Override
        public void onError(String msg) {
            Logger.log("upload", "onError:" + msg);
            if (listener != null) {
                // The listener gets the resource id, not the error message, and no event is posted
                // for the failure.
                listener.onError(resource.getId());
            }
        }
    };
    private float progress = 0;

    public UploadTask(ResourceBean resource) {
        this.resource = resource;
    }

    public UploadTask(ResourceBean resource, int sourceType) {
        this.resource = resource;
        this.sourceType = sourceType;
    }

    public void setListener(UploadCallback listener) {
        this.listener = listener;
    }

    public void start() {
        localPath = resource.getLoacl_path();
        String basePath = SessionManager.getInstance().getResourceCacheDir();
        file = new File(basePath + localPath);
        // For an .html path whose folder exists, the sibling file named after that folder is
        // uploaded instead, so cache/books/x/index.html becomes cache/books/x.ppub.
        if (localPath.endsWith(".html")) {
            File parentFile = file.getParentFile();
            if (parentFile.exists()) {
                String parentName = parentFile.getName();
                file = new File(parentFile.getParentFile(), parentName + ".ppub");
            }
        }
        device = SessionManager.getInstance().getDeviceBean2();
        // The upload call blocks while the signed URL is fetched, so it runs on a pool thread, and
        // task is set only after that call returns.
        ThreadPoolManager.getThirdPool().execute(new Runnable() {
            @Override
            public void run() {
                task = UploadHelper.upload(file, localPath, device, callback);
            }
        });
    }

    private void postEvent(int status) {
        DownloadData downloadData = new DownloadData("", "", "");
        // The resource id goes in the url slot so subscribers can match the event to its resource.
        // State and error code are fixed, and progress is filled only for status 3.
        downloadData.setUrl(resource.getId());
        ResourceDownloadTask task = new ResourceDownloadTask(status, downloadData);
        task.setResource(resource);
        task.setState(2);
        task.setErrorCode(1);
        if (status == 3) {
            task.setProgress((int)progress);
        }
        // sourceType stays 0 when the one-argument constructor was used.
        task.pageIndex = sourceType;
        EventBus.getDefault().post(task);
    }
}
