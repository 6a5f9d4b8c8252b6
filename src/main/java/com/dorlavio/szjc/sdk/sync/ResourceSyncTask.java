/*
 * Decides which resource records to download or upload for one sync key, by comparing the rows
 * returned by the remote resource-list request with rows read from the local book database.
 * getItemsToDownload and getItemsToUpload match records by case-insensitive id, reading the
 * fetchedItems and storedItems fields held by the base class. applyItems and uploadItems start a
 * DownloadQueue or a BatchUploader, and their finish callbacks set the localDone and remoteDone
 * flags. Ids that a transfer reports as failed go into skippedIds. After an upload finishes,
 * notifyIfDone posts a LinkItem event and then reports pendingResources to the server, and only
 * after that does updateLocalStatus mark local rows finished, skipping every id in skippedIds.
 */
package com.dorlavio.szjc.sdk.sync;

import android.text.TextUtils;

import com.dorlavio.szjc.sdk.api.ApiEndpoint;
import com.dorlavio.szjc.sdk.api.ApiRequestBuilder;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.MyResList;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.download.BatchUploader;
import com.dorlavio.szjc.sdk.download.DownloadConstants;
import com.dorlavio.szjc.sdk.download.DownloadQueue;
import com.dorlavio.szjc.sdk.event.LinkItem;
import com.dorlavio.szjc.sdk.read.utils.ReadLogger;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.analytics.AnalyticsLogger;
import com.velvalix.frame.netutil.http.HttpUtils;
import com.velvalix.frame.netutil.http.callback.ResponseCallback;
import com.velvalix.frame.netutil.source.RequestSpec;
import com.velvalix.frame.util.DateUtil;
import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.json.GsonHelper;
import com.velvalix.frame.utils.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ResourceSyncTask extends BaseSyncTask<ResourceBean, ResourceBean> {
     /**
      * Directory prefix read once at construction; stored local paths are appended to it by plain
      * string concatenation, with no separator added.
      */
     String localBasePath;;
    /**
     * Passed on as the priority of each DownloadQueue and as the type of each BatchUploader.
     */
    private int transMode;
    /**
     * The last list handed to uploadItems; syncUploadStatus sends it as JSON and, when it is
     * empty, updates local rows without a request.
     */
    private List<ResourceBean> pendingResources;
    private String logTag = "ResourceSyn";
    /**
     * Ids reported as failed by either transfer; updateLocalStatus leaves the rows with these ids
     * in their current state.
     */
    private List<String> skippedIds;

    public ResourceSyncTask(String syncKey, int type, int transMode) {
        super(syncKey, type);
        this.transMode = transMode;
        skippedIds = new ArrayList<String>(4);
        localBasePath = SessionManager.getInstance().getResourceCacheDir();
    }

    /**
     * Uses a transfer mode of 0.
     */
    public ResourceSyncTask(String syncKey, int type) {
        this(syncKey, type, 0);
    }

    @Override
    public void onRemoteUpToDate() {
    }

    @Override
    public void onLocalUpToDate() {
    }

    /**
     * An entry of fetchedItems is dropped only when its first id match in storedItems (ignoring
     * case) is not newer by modify time and its file exists under localBasePath. If the time
     * comparison throws, the entry is kept.
     */
    @Override
    public ArrayList<ResourceBean> getItemsToDownload() {
        boolean shouldAdd;
        ArrayList<ResourceBean> downloadList = new ArrayList<>();
        for (ResourceBean fetched : fetchedItems) {
            shouldAdd = true;
            for (ResourceBean stored : storedItems) {
                if (!fetched.getId().equalsIgnoreCase(stored.getId())) continue;
                try {
                    // If the remote time is newer, shouldAdd is true whatever the file state. If
                    // the times are equal and the file exists, it ends false and the item is
                    // dropped.
                    shouldAdd = DateUtil.isAfter(fetched.getS_modify_time(), stored.getS_modify_time());
                    File localFile =
                            new File(localBasePath + stored.getLoacl_path());
                    // a matching entry only drops the item when its local file exists
                    shouldAdd = shouldAdd || !localFile.exists();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    break;
                }
                // Only the first stored entry with a matching id is considered.
                break;
            }
            if (!shouldAdd) continue;
            downloadList.add(fetched);
        }
        return downloadList;
    }

    /**
     * Stored entries whose id has no case-insensitive match among the fetched entries are queued
     * for upload; fetched entries are never added here.
     */
    @Override
    public ArrayList<ResourceBean> getItemsToUpload() {
        boolean shouldAdd;
        ArrayList<ResourceBean> uploadList = new ArrayList<>();
        for (ResourceBean stored : storedItems) {
            shouldAdd = true;
            for (ResourceBean fetched : fetchedItems) {
                if (stored.getId().equalsIgnoreCase(fetched.getId())) {
                    shouldAdd = false;
                    break;
                }
            }
            if (!shouldAdd) continue;
            uploadList.add(stored);
        }
        return uploadList;
    }

    /**
     * The query depends on type. An unknown type gives null, and type 1 also gives null when the
     * row is missing.
     */
    @Override
    public ArrayList<ResourceBean> loadLocal() {
        if (this.type == 2) {
            return (ArrayList<ResourceBean>) BookDatabase.getInstance().queryResourcesByPositionNonNote(this.syncKey,
                    DownloadConstants.POSITION_1, ".note");
        }
        if (this.type == 1) {
            ArrayList<ResourceBean> resources = new ArrayList<ResourceBean>();
            ResourceBean resource = BookDatabase.getInstance().getResourceById(this.syncKey);
            if (resource == null) {
                return null;
            }

            // With type 1 the row is kept if it is finished or sits in POSITION_1; otherwise the
            // result is an empty list rather than null.
            if (resource.getResource_status() == DownloadConstants.STATE_FINISHED
                    || DownloadConstants.POSITION_1.equals(resource.getResourcePosition())) {
                resources.add(resource);
            }
            return resources;
        }

        if (this.type == 3) {
            return (ArrayList<ResourceBean>) BookDatabase.getInstance().queryResourcesByPositionExcludingNote(SessionManager.getInstance().getUserId(),
                    this.syncKey,
                    DownloadConstants.POSITION_1);
        }

        return null;
    }

    /**
     * Any exception from the request or parsing, including a null parsed body, is printed and
     * makes the method return null. Type 2 sends no id parameter.
     */
    @Override
    public ArrayList<ResourceBean> fetchRemote() {
        ArrayList<ResourceBean> result = null;
        try {
            RequestSpec spec = ApiEndpoint.ResList;
            // The endpoint spec is reused across calls, so old parameters are cleared first so
            // they are not sent again.
            spec.getParams().clear();

            if (this.type == 1) {
                spec.put("resId", this.syncKey);
            } else if (this.type == 3)
                spec.put("tbId", this.syncKey);

            String json = new HttpUtils
                    .RequestBuilder<String>()
                    .setBaseUrl(ApiRequestBuilder.getInstance())
                    .setRequestSpec(spec)
                    .setRequestType(1)
                    .setCacheMode(0)
                    .fetch();


            MyResList myResList = GsonHelper.getInstance().fromJson(json, MyResList.class);
            result = (ArrayList<ResourceBean>) myResList.getResList();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Entries with an empty id are removed because the matching loops call
        // getId().equalsIgnoreCase, which would throw on a null id.
        if (result != null) {
            Iterator<ResourceBean> iterator = result.iterator();
            while (iterator.hasNext()) {
                ResourceBean bean = iterator.next();
                if (TextUtils.isEmpty(bean.getId())) {
                    iterator.remove();
                }
            }
        }
        return result;
    }

    @Override
    public void applyItems(final ArrayList<ResourceBean> remoteList) {
        // An empty remote list means nothing to download, so the local side is marked done at
        // once.
        if (remoteList.isEmpty()) {
            this.localDone = true;
            return;
        }
        ArrayList<ResourceBean> downloadQueue = new ArrayList<>();
        // When storedItems already has entries, every item is queued without a time check.
        boolean flag = storedItems != null && !storedItems.isEmpty();
        if (flag) {
            downloadQueue.addAll(remoteList);
        } else {
            // This replaces the storedItems field with database rows. An item is then queued when
            // it has no id match, is newer than its match, or the comparison throws.
            storedItems = (ArrayList<ResourceBean>) BookDatabase.getInstance().queryResourcesByPositionAndNote(
                    SessionManager.getInstance().getUserId(),
                    this.syncKey, DownloadConstants.RESOURCE_TYPE_3, false);
            // Example: if no stored row shares the remote id, download stays true and the item is
            // queued.
            for (ResourceBean remote : remoteList) {
                boolean download = true;
                for (ResourceBean stored : storedItems) {
                    if (!remote.getId().equalsIgnoreCase(stored.getId())) {
                        File localFile =
                                new File(localBasePath + stored.getLoacl_path());
                        localFile.exists();
                        continue;
                    }
                    try {
                        download = DateUtil.isAfter(remote.getS_modify_time(),
                                stored.getS_modify_time());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        download = true;
                    }
                    break;
                }
                if (download) {
                    downloadQueue.add(remote);
                }
            }
        }
        if (downloadQueue == null) {
            this.localDone = true;
            return;
        }
        if (downloadQueue != null && downloadQueue.size() > 0) {
            // Every queued item is marked finished and RESOURCE_TYPE_3, and saved to the database
            // before the transfer starts.
            for (int i = 0; i < downloadQueue.size(); i++) {
                ResourceBean bean = downloadQueue.get(i);
                bean.setResource_status(DownloadConstants.STATE_FINISHED);
                bean.setResourcePosition(DownloadConstants.RESOURCE_TYPE_3);
            }
            BookDatabase.getInstance().saveResources(downloadQueue);
            DownloadQueue transTask = new DownloadQueue(downloadQueue) {

                @Override
                public void onStart() {
                    AnalyticsLogger.logEvent("jx200030", "点击[教材同步]下载的资源结束");
                }

                @Override
                public void onFinish() {
                    Logger.log("resTrans", "transFinish");
                    // Set when the queue finishes, whether or not some transfers failed.
                    localDone = true;

                    // Failed entries are added to skippedIds so a later updateLocalStatus leaves
                    // those rows alone.
                    if (!EmptyUtil.isEmpty(failedUrls)) {
                        if (skippedIds == null) {
                            skippedIds = new ArrayList<String>();
                        }
                        skippedIds.addAll(failedUrls);
                    }
                    AnalyticsLogger.logEvent("jx200029", "点击[教材同步]下载的资源开始");

                }
            };
            transTask.setPriority(this.transMode);
            transTask.start();
        } else
            localDone = true;
    }

    @Override
    public void uploadItems(final ArrayList<ResourceBean> uploadQueue) {
        // Each item is set to STATE_RUNNING in memory and in the database, keyed by the current
        // user id and the resource id, before the uploader starts.
        if (uploadQueue != null || !uploadQueue.isEmpty()) {
            for (int i = 0; i < uploadQueue.size(); ++i) {
                ResourceBean resourceInfo = uploadQueue.get(i);
                resourceInfo.setResource_status(DownloadConstants.STATE_RUNNING);
                BookDatabase.getInstance().updateResourceStatus(resourceInfo.getResource_status(),
                        SessionManager.getInstance().getUserId(), resourceInfo.getId());
                ReadLogger.logEvent("jx200302", "资源上传", resourceInfo.getId(), resourceInfo.getResource_type());
            }
            // Kept so that syncUploadStatus can report this same list to the server once the
            // upload finishes.
            this.pendingResources = uploadQueue;
            BatchUploader uploadTask = new BatchUploader(uploadQueue) {

                @Override
                public void onStart() {
                    AnalyticsLogger.logEvent("jx200027", "点击[教材同步]上传的资源开始");
                }

                @Override
                public void onFinish() {
                    // Set before notifyIfDone, whose remoteDone check would otherwise skip the
                    // event and the status report.
                    remoteDone = true;
                    // Failures are recorded before notifyIfDone runs, so that updateLocalStatus
                    // sees them.
                    if (!EmptyUtil.isEmpty(failures))
                        skippedIds.addAll(failures);
                    notifyIfDone();
                    AnalyticsLogger.logEvent("jx200028", "点击[教材同步]上传的资源结束");
                }

            };
            uploadTask.setType(this.transMode);
            uploadTask.start();
        } else {
            remoteDone = true;
        }
    }

    @Override
    public void notifyIfDone() {
        // Only a finished upload side triggers the event and the status report; localDone is not
        // checked here.
        Logger.log("uploadRes", "transFinish" + this.remoteDone);
        if (this.remoteDone) {
            EventBus.getDefault().post(new LinkItem(this.syncKey, this));
            syncUploadStatus();
            Logger.log("resTrans", "ResSendFinish");
        }
    }

    /**
     * The request is dispatched with a callback. Local rows are updated only when the response
     * text contains "110", and an error is only logged, so the rows keep their current state.
     */
    private void syncUploadStatus() {
        if (EmptyUtil.isEmpty(this.pendingResources)) {
            updateLocalStatus();
            return;
        }
        RequestSpec save = ApiEndpoint.saveRes;
        save.getParams().clear();

        save.put("resList", GsonHelper.getInstance().toJson(this.pendingResources));
        new HttpUtils
                .RequestBuilder<String>()
                .setRequestSpec(save)
                .setBaseUrl(ApiRequestBuilder.getInstance())
                .setRequestType(1)
                .setCacheMode(0)
                .setCallback(new ResponseCallback() {
                    @Override
                    public void Success(String response) {
                        // The response is checked with a plain substring test, so "110" anywhere
                        // in the body counts as a match.
                        if (response.contains("110"))
                            updateLocalStatus();
                    }

                    @Override
                    public void Error(Object... objects) {
                        Logger.log("uploadRes", "transFinish" + remoteDone);
                    }
                })
                .dispatch();
    }

    /**
     * For type 1 only the row for syncKey changes, and nothing happens when the row is missing or
     * its id was skipped. Other types update every matching non-note row except skipped ones.
     */
    private void updateLocalStatus() {
        if (this.type == 1) {
            ResourceBean bean = BookDatabase.getInstance().getResourceById(this.syncKey);
            if (bean == null || skippedIds.contains(bean.getId())) return;
            bean.setResourcePosition(DownloadConstants.RESOURCE_TYPE_3);
            bean.setResource_status(DownloadConstants.STATE_FINISHED);
            BookDatabase.getInstance().upsertResource(bean);
        } else {
            List<ResourceBean> saves = BookDatabase.getInstance().queryNonNoteResources(
                    SessionManager.getInstance().getUserId(),
                    this.syncKey,
                    DownloadConstants.RESOURCE_TYPE_1);
            // resources whose ids are in skippedIds keep their current state
            if (skippedIds != null && skippedIds.size() > 0) {
                // Skipped rows are first collected and then removed, so that saves is not changed
                // while it is being iterated. Ids here are compared with case-sensitive equals.
                ArrayList<ResourceBean> failed = new ArrayList<ResourceBean>();
                for (String id : skippedIds) {
                    for (ResourceBean bean : saves) {
                        if (id.equals(bean.getId())) {
                            failed.add(bean);
                        }
                    }
                }
                for (ResourceBean bean : failed) saves.remove(bean);

            }
            // All remaining rows are moved to RESOURCE_TYPE_3 and finished, then saved in a single
            // call.
            for (ResourceBean saveBean : saves) {
                saveBean.setResourcePosition(DownloadConstants.RESOURCE_TYPE_3);
                saveBean.setResource_status(DownloadConstants.STATE_FINISHED);
            }
            BookDatabase.getInstance().saveResources(saves);
        }

    }

    @Override
    public void markDone() {
    }

}
