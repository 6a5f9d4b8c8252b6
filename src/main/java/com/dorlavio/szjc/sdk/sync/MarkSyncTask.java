/*
 * Syncs one book's bookmarks for the current user. Local marks come from BookDatabase by user id
 * and syncKey, and remote marks come from a JSON file on the user's host device. Remote marks that
 * are new or newer are saved to the database. Uploading writes local marks to
 * TextBookmarkList.json and passes it to ResourceSyncManager. Each step completes inside run, and
 * markDone sets both flags, so the LinkItem is posted when run ends.
 */
package com.dorlavio.szjc.sdk.sync;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.DeviceEntity;
import com.dorlavio.szjc.sdk.bean.HostType;
import com.dorlavio.szjc.sdk.bean.MarkBean;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.download.DownloadUrlBuilder;
import com.dorlavio.szjc.sdk.download.ResourceSyncManager;
import com.dorlavio.szjc.sdk.read.utils.JsonFileUtils;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.analytics.AnalyticsLogger;
import com.velvalix.frame.util.DateUtil;
import com.velvalix.frame.netutil.http.HttpUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MarkSyncTask extends BaseSyncTask<MarkBean, MarkBean> {

    public MarkSyncTask(String syncKey) {
        super(syncKey, 1);
    }

    @Override
    public ArrayList<MarkBean> getItemsToDownload() {
        ArrayList<MarkBean> result = new ArrayList<>();

        // Matches by id ignoring case. A null fetched mark or one with a null id never matches, so
        // it is always added.
        for (MarkBean fetched : fetchedItems) {
            boolean need = true;
            for (MarkBean stored : storedItems) {
                if (fetched != null && fetched.getId() != null && fetched.getId().equalsIgnoreCase(stored.getId())) {
                    need = DateUtil.isAfter(fetched.getLast_modify_time(), stored.getLast_modify_time());
                    break;
                }
            }
            if (need) {
                result.add(fetched);
            }
        }
        return result;
    }

    @Override
    public ArrayList<MarkBean> getItemsToUpload() {
        // Re-queries every local mark instead of a difference, so all database marks are uploaded
        // whenever the remote list exists.
        return loadLocal();
    }

    @Override
    public ArrayList<MarkBean> loadLocal() {
        return (ArrayList<MarkBean>) BookDatabase.getInstance().queryMarks(SessionManager.getInstance().getUserId(), this.syncKey);
    }

    @Override
    public ArrayList<MarkBean> fetchRemote() {
        ArrayList<MarkBean> items = null;
        AnalyticsLogger.log("jx200037", "点击[教材同步]下载书签信息开始");
        try {
            List<DeviceEntity> list = SessionManager.getInstance().getDeviceList(HostType.UserHost);

            // No host device yields null, so run marks local done and uploads every stored mark.
            if (list == null || list.size() == 0) {
                return null;
            }
            String url = DownloadUrlBuilder.buildFileUrl(list.get(0), SessionManager.getInstance().getTextBookmarkPath(this.syncKey));
            String StringObject = new HttpUtils.RequestBuilder<String>().setBaseUrl(DownloadUrlBuilder.buildHostUrl(list.get(0))).setUrl(url).fetch();
            Gson gson = new Gson();
            Type type = new TypeToken<List<MarkBean>>() {
            }.getType();
            // Any failure, network or parse, is caught and leaves items null, with the same effect
            // as no host.
            items = (ArrayList<MarkBean>) gson.fromJson(StringObject, type);
            AnalyticsLogger.log("jx200038", "点击[教材同步]下载书签信息结束");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    @Override
    public void applyItems(ArrayList<MarkBean> items) {
        BookDatabase.getInstance().saveMarks(items);
    }

    @Override
    public void uploadItems(ArrayList<MarkBean> items) {
        // The guard checks storedItems, but the JSON is built from the items passed in.
        if (storedItems != null && !storedItems.isEmpty()) {
            String filePath = SessionManager.getInstance().buildAnnotPath(syncKey);
            String cachePath = SessionManager.getInstance().getResourceCacheDir() + filePath;
            File file = new File(cachePath);
            if (!file.exists()) file.mkdirs();
            JsonFileUtils.writeToFile(JsonFileUtils.toMarkJson(items), SessionManager.getInstance().getResourceCacheDir() + filePath, "TextBookmarkList.json");
            ResourceBean bookmarks = new ResourceBean();
            bookmarks.setId("" + UUID.randomUUID());
            bookmarks.setFile_format(".json");
            bookmarks.setLoacl_path(filePath + "TextBookmarkList.json");
            bookmarks.setTitle("TextBookmarkList.json");
            ResourceSyncManager.getInstance().syncBookmarks(bookmarks, 1);
        }
    }

    @Override
    public void markDone() {
        // Setting both flags lets run's notifyIfDone post straight after this.
        localDone = true;
        remoteDone = true;
    }

    @Override
    public void onLocalUpToDate() {

    }

    @Override
    public void onRemoteUpToDate() {

    }

}
