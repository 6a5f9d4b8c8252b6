/*
 * Two-way sync of resources chosen by type: 1 is a single resource id, 2 is note resources at a
 * position for the key, and 3 is a textbook's resources. Remote items that are new or newer are
 * downloaded through DownloadQueue. Stored items whose file exists under the cache root are
 * uploaded through BatchUploader. Each side sets its done flag, and when both are set,
 * notifyIfDone posts a LinkItem and sends the uploaded list to the server. After that, note
 * resources at type 1 are moved to type 3 as finished. The exception is any id gathered in
 * successIds from the failure lists of either worker.
 */
package com.dorlavio.szjc.sdk.sync;

import com.dorlavio.szjc.sdk.api.ApiEndpoint;
import com.dorlavio.szjc.sdk.api.ApiRequestBuilder;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.MyResList;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.download.BatchUploader;
import com.dorlavio.szjc.sdk.download.DownloadConstants;
import com.dorlavio.szjc.sdk.download.DownloadQueue;
import com.dorlavio.szjc.sdk.event.LinkItem;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.netutil.http.HttpUtils;
import com.velvalix.frame.netutil.http.callback.RequestCallback;
import com.velvalix.frame.netutil.source.RequestSpec;
import com.velvalix.frame.util.DateUtil;
import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.json.GsonHelper;
import com.velvalix.frame.utils.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 单项资源任务：
 * 1.获取对应的资源本地列表
 * 2.获取对应的资源线上列表
 * 3.比较最后更新时间，新的上传覆盖，旧的下载替换
 * 4.完成后，广播消息
 */
public class ResourceSynTask extends BaseSyncTask<ResourceBean, ResourceBean> {

    /**
     * Root for resource files; each file path is built as localRoot + getLoacl_path().
     */
    private String localRoot;
    /**
     * Passed as is to the download queue's setPriority and the uploader's setType; 0 through the
     * shorter constructor.
     */
    private int maxThreads = 0;
    /**
     * Filled by uploadItems and read again by uploadResourceList once both sides are done.
     */
    private ArrayList<ResourceBean> resourcesToUpload;
    private List<String> successIds;
    private String tag = "Resourc eSyn";

    public ResourceSynTask(String syncKey, int type, int maxThreads) {
        super(syncKey, type);
        this.maxThreads = maxThreads;
        // Both the download queue and the upload batch add to it, each from its own thread.
        successIds = Collections.synchronizedList(new ArrayList<String>(4));
        localRoot = SessionManager.getInstance().getResourceCacheDir();
    }

    public ResourceSynTask(String syncKey, int type) {
        this(syncKey, type, 0);
    }


    @Override
    public ArrayList<ResourceBean> getItemsToDownload() {
        // A match whose local file exists is downloaded only when the remote time is later. A
        // match whose file is missing is downloaded anyway, and so is an item with no match. A
        // date that fails to compare counts as newer.
        ArrayList<ResourceBean> downloads = new ArrayList<>();
        for (ResourceBean fetched : fetchedItems) {
            boolean need = true;
            for (ResourceBean stored : storedItems) {
                if (fetched.getId().equalsIgnoreCase(stored.getId())) {
                    boolean newer;
                    try {
                        newer = DateUtil.isAfter(fetched.getS_modify_time(), stored.getS_modify_time());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        newer = true;
                    }
                    File localFile = new File(localRoot + fetched.getLoacl_path());
                    if (localFile.exists()) {   //本地文件存在时，仅在更新时处理
                        need = newer;
                    }
                    break;
                }
            }
            if (need) downloads.add(fetched);
        }
        return downloads;
    }

    @Override
    public ArrayList<ResourceBean> getItemsToUpload() {
        // Returns the stored list itself; uploadItems later skips items whose file is missing.
        return storedItems;
    }


    @Override
    public ArrayList<ResourceBean> loadLocal() {
        // Type 2 reads note resources at POSITION_1 keyed only by syncKey.
        if (this.type == 2) {
            return (ArrayList<ResourceBean>) BookDatabase.getInstance().queryNoteResourcesByPosition(this.syncKey, DownloadConstants.POSITION_1);
        }
        if (this.type == 1) { //单个资源
            ArrayList<ResourceBean> beans = new ArrayList<>();
            ResourceBean bean = BookDatabase.getInstance().getResourceById(this.syncKey);
            // A missing resource gives null. One that exists but is not finished gives an empty
            // list, so only completed resources are compared.
            if (bean == null) return null;
            if (bean.getResource_status() == DownloadConstants.STATE_FINISHED)
                beans.add(bean);
            return beans;
        }

        if (this.type == 3) { //资源列表
            // Type 3 joins the current user's resources for the textbook at POSITION_1 and at
            // RESOURCE_TYPE_3 into one list. Any other type returns null.
            List<ResourceBean> beans =
                    BookDatabase.getInstance().queryResourcesByPosition(SessionManager.getInstance().getUserId(), syncKey, DownloadConstants.POSITION_1);
            beans.addAll(BookDatabase.getInstance().queryResourcesByPosition(SessionManager.getInstance().getUserId(), syncKey,
                    DownloadConstants.RESOURCE_TYPE_3));
            return (ArrayList<ResourceBean>) beans;
        }
        return null;
    }

    @Override
    public ArrayList<ResourceBean> fetchRemote() {
        ArrayList<ResourceBean> beans = null;
        try {
            RequestSpec builder = ApiEndpoint.ResList;
            // The endpoint object is shared, so params are cleared before adding them. Type 1
            // filters by resId, type 3 by tbId, and type 2 sends neither.
            builder.getParams().clear();
            if (this.type == 1) {
                builder.addParam("resId", this.syncKey);
            } else if (this.type == 3) {
                builder.addParam("tbId", this.syncKey);
            }
            builder.addParam("pvt_biz_type", "1");
            String s = new HttpUtils.RequestBuilder<String>()
                    .setConfig(ApiRequestBuilder.getInstance())
                    .setRequest(builder)
                    .setMethod(1)
                    .setRequestCode(0)
                    .executeSync();
            MyResList myResList = GsonHelper.getInstance().fromJson(s, MyResList.class);
            beans = (ArrayList<ResourceBean>) myResList.getResList();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return beans;
    }

    /**
     * 远程下载和本地进行对比，并调用下载队列规划将文件下载到本地。
     */
    @Override
    public void applyItems(ArrayList<ResourceBean> items) {
        // An empty list sets localDone without calling notifyIfDone, leaving the upload side to
        // post the event.
        if (items.isEmpty()) {
            localDone = true;
            return;
        }
        ArrayList<ResourceBean> downloads = new ArrayList<>();

        // With nothing stored, the user's note resources at RESOURCE_TYPE_3 are loaded and each
        // remote item is kept only if it is newer. A failed date comparison keeps the item.
        if (storedItems == null || storedItems.isEmpty()) {
            storedItems = (ArrayList<ResourceBean>) BookDatabase.getInstance()
                    .queryResourcesByPositionAndNote(SessionManager.getInstance().getUserId(), this.syncKey, DownloadConstants.RESOURCE_TYPE_3, true);
            for (ResourceBean remote : items) {
                boolean need = true;
                for (ResourceBean stored : storedItems) {
                    if (remote.getId().equalsIgnoreCase(stored.getId())) {
                        try {
                            need = DateUtil.isAfter(remote.getS_modify_time(), stored.getS_modify_time());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            need = true;
                        }
                        break;
                    }
                    new File(localRoot + stored.getLoacl_path()).exists();
                }
                if (need)
                    downloads.add(remote);
            }
            if (downloads == null) {
                localDone = true;
                return;
            }
        } else {
            // When stored items exist, every item passed in is downloaded without being compared
            // again.
            downloads.addAll(items);
        }

        if (downloads != null && downloads.size() > 0) {
            for (int i = 0; i < downloads.size(); i++) {
                ResourceBean bean = downloads.get(i);
                // Downloads are marked in progress, given the ".note" format and the current user,
                // and saved before the queue starts.
                bean.setResource_status(DownloadConstants.STATE_PROGRESS);
                bean.setFile_format(".note");
                bean.setUser_id(SessionManager.getInstance().getUserId());
            }
            BookDatabase.getInstance().saveResources(downloads);
            DownloadQueue queue = new DownloadQueue(downloads) {
                @Override
                public void onFinish() {
                    // Failed URLs join successIds so they are not marked finished later, before
                    // localDone is set and notifyIfDone runs.
                    if (!EmptyUtil.isEmpty(failedUrls)) {
                        if (successIds == null) {
                            successIds = new ArrayList<>();
                        }
                        successIds.addAll(failedUrls);
                    }
                    localDone = true;
                    notifyIfDone();
                }

                @Override
                public void onStart() {

                }
            };
            queue.setPriority(maxThreads);
            queue.start();
        } else localDone = true;
    }

    @Override
    public void uploadItems(ArrayList<ResourceBean> items) {
        if (items != null || !items.isEmpty()) {
            resourcesToUpload = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                ResourceBean bean = items.get(i);
                // Every stored item is marked running in the database, but only those whose file
                // exists under localRoot are queued for upload.
                bean.setResource_status(DownloadConstants.STATE_RUNNING);
                BookDatabase.getInstance().updateResourceStatus(bean.getResource_status(), SessionManager.getInstance().getUserBean()
                        .getUser_id(), bean.getId());
                File localRes = new File(localRoot + bean.getLoacl_path());
                if (localRes.exists()) {
                    resourcesToUpload.add(bean);
                }
            }
            for (ResourceBean bean : resourcesToUpload) {
                // Upload entries use the ".txt" format; uploadResourceList sets it again before
                // serialising them.
                bean.setFile_format(".txt");
            }
            BatchUploader uploader = new BatchUploader(resourcesToUpload) {
                @Override
                public void onFinish() {
                    // Failures join successIds so they are excluded later. Then finishing the
                    // upload sets remoteDone and triggers notifyIfDone.
                    if (!EmptyUtil.isEmpty(failures)) {
                        successIds.addAll(failures);
                    }
                    remoteDone = true;
                    notifyIfDone();
                }

                @Override
                public void onStart() {

                }
            };
            uploader.setType(maxThreads);
            uploader.start();
        } else {
            remoteDone = true;
        }
    }

    @Override
    public void onLocalUpToDate() {

    }

    @Override
    public void onRemoteUpToDate() {

    }

    @Override
    public void markDone() {
        Logger.debug("Asyn", getClass().getSimpleName() + "finish");
        return;
    }

    @Override
    public void notifyIfDone() {
        // The LinkItem event and the resource-list save wait for both the downloads and the
        // uploads.
        if (remoteDone && localDone) {
            LinkItem msg = new LinkItem(this.syncKey, this);
            EventBus.getDefault().post(msg);
            // Whichever worker finishes second sees both flags set, so the event and the list
            // upload happen after both sides are done.
            uploadResourceList();
        }

    }

    private void uploadResourceList() {
        // With nothing uploaded, the local positions are updated straight away without a server
        // call.
        if (EmptyUtil.isEmpty(resourcesToUpload)) {
            markResourcesDownloaded();
            return;
        }
        RequestSpec mRequestSpec = ApiEndpoint.saveRes;
        mRequestSpec.getParams().clear();
        for (ResourceBean bean : resourcesToUpload) {
            bean.setFile_format(".txt");
        }
        // The uploaded beans are sent together as one JSON array in the resList parameter.
        mRequestSpec.addParam("resList", GsonHelper.getInstance().toJson(resourcesToUpload));
        mRequestSpec.addParam("pvt_biz_type", "1");
        new HttpUtils.RequestBuilder<String>()
                .setRequest(mRequestSpec)
                .setConfig(ApiRequestBuilder.getInstance())
                .setMethod(1)
                .setRequestCode(0)
                .setCallback(new RequestCallback() {
                    @Override
                    public void Success(String data) {
                        // Only a response containing "110" leads to the local update. Any other
                        // response or an error leaves the resources at their current position.
                        if (data.contains("110")) {//上传成功则修改本地资源位置
                            markResourcesDownloaded();
                        }
                    }

                    @Override
                    public void Error(Object... errors) {
                        Logger.info("uploadRes", "transFinish" + remoteDone);
                    }
                })
                .enqueue();
    }

    private void markResourcesDownloaded() {
        // Loads the user's note resources at RESOURCE_TYPE_1 for this key. Those whose id is in
        // successIds are left out, and the rest move to position 3 as finished. For example, with
        // ids A, B and C and successIds [B], only A and C are updated.
        List<ResourceBean> needUpToService = BookDatabase.getInstance().queryNoteResources(SessionManager.getInstance().getUserId(),
                syncKey, DownloadConstants.RESOURCE_TYPE_1);
        if (successIds != null && successIds.size() > 0) {
            // Matches are gathered first and removed afterwards, so needUpToService is not changed
            // while it is being iterated.
            ArrayList<ResourceBean> remove = new ArrayList<>();
            for (String id : successIds) {
                for (ResourceBean local : needUpToService) {
                    if (id.equals(local.getId())) {
                        remove.add(local);
                    }
                }
            }
            for (ResourceBean bean : remove) {
                needUpToService.remove(bean);
            }
        }

        for (ResourceBean bean : needUpToService) {
            bean.setResourcePosition(DownloadConstants.RESOURCE_TYPE_3);
            bean.setResource_status(DownloadConstants.STATE_FINISHED);
        }
        BookDatabase.getInstance().saveResources(needUpToService);
    }
}
