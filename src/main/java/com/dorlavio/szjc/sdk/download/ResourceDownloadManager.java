/*
 * Keeps one ResourceDownloader per resource id in the MapCache it extends and forwards pause,
 * resume and cancel to that task. startDownload creates and starts a task, then stores it under
 * the resource id. For opType 7 it first fills in status, id, type and position and writes the
 * resource to the database. A task removes itself from this cache when it completes or when its
 * last host fails, so isDownloading then turns false.
 */
package com.dorlavio.szjc.sdk.download;

import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.velvalix.frame.util.StringUtil;
import com.velvalix.frame.download.DownloadEngine;
import com.velvalix.frame.download.data.DownloadData;

/**
 * 资源下载管理
 * (用于创建和管理ResourceDownloader)
 */
public class ResourceDownloadManager extends MapCache<ResourceDownloader> {

    /**
     * Created on the first getInstance call.
     */
    private static ResourceDownloadManager instance;

    /**
     * 任务下载
     */
    public DownloadEngine downloader;

    public ResourceDownloadManager() {
        // Binds the shared DownloadEngine to the SDK context, so SzjcSdk must hold a context
        // before the first getInstance call.
        downloader = DownloadEngine.getInstance(SzjcSdk.getContext());
    }

    public static ResourceDownloadManager getInstance() {
        if (instance == null)
            instance = new ResourceDownloadManager();
        return instance;
    }


    public DownloadData getDownloadData(String resourceId) {
        ResourceDownloader task = get(resourceId);
        if (task != null) {
            return task.getDownloadData();
        }
        return null;
    }

    /**
     * 开始下载
     *
     * @param bean 下载资源信息
     */
    public void startDownload(ResourceBean bean, int opType) {
        if (opType == 7) {
            // 自助下载，需要存表
            bean.setResource_status(DownloadConstants.STATE_PENDING);
            // A blank id is replaced by ori_tree_code plus the current millis. For example, code
            // T9 at millis 1234 gives T91234. That id keys both this cache and the database row.
            bean.setId(StringUtil.isBlank(bean.getId()) ? bean.getOri_tree_code() + System.currentTimeMillis() : bean.getId());
            bean.setResource_type(DownloadConstants.RESOURCE_TYPE_1);
            bean.setResourcePosition(DownloadConstants.POSITION_1);
            // 入库
            BookDatabase.getInstance().upsertResource(bean);
        }
        // The later pause, resume and cancel calls find the task only under bean.getId(), so the
        // id must be set by this point.
        ResourceDownloader task = new ResourceDownloader(downloader, bean, opType);
        task.start();
        put(bean.getId(), task);
    }

    /**
     * 退出移除
     *
     * @param taskId taskId
     */
    public void removeDownload(String taskId) {
        // The task is paused, not cancelled, before it is forgotten, so its engine entry stays
        // paused.
        ResourceDownloader task = get(taskId);
        if (task != null) {
            task.pauseTask();
        }
        remove(taskId);
    }

    /**
     * 暂停任务
     *
     * @param taskId taskId
     */
    public void pauseDownload(String taskId) {
        // An unknown id does nothing. The task also ignores the call until its DownloadData
        // exists.
        ResourceDownloader task = get(taskId);
        if (task != null) {
            task.pauseTask();
        }
    }

    /**
     * 恢复任务
     *
     * @param taskId taskId
     */
    public void resumeDownload(String taskId) {
        ResourceDownloader task = get(taskId);
        if (task != null) {
            task.resumeTask();
        }
    }

    /**
     * 取消任务
     *
     * @param taskId taskId
     */
    public void cancelDownload(String taskId) {
        ResourceDownloader task = get(taskId);
        if (task != null) {
            task.cancelTask();
        }
    }

    public void addDownloader(String taskId, ResourceDownloader downloader) {
        put(taskId, downloader);
    }

    public boolean isDownloading(String taskId) {
        return contains(taskId);
    }

    /** Cancels the task, if one is kept, and forgets it. */
    public void deleteDownload(String taskId) {
        cancelDownload(taskId);
        remove(taskId);
    }
}
