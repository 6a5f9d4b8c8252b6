/*
 * Syncs one book's FDF annotation file between the local resource cache and the user's host
 * device, with bookId as the sync key. loadLocal describes the local <bookId>.fdf by name and
 * modification time. fetchRemote lists the host's files and narrows them to that book. The two
 * getItems methods compare modification times by name. Downloads run through a DownloadQueue and
 * uploads through a BatchUploader, whose onFinish callbacks set the matching flag and call
 * notifyIfDone. markDone writes a TextBookAnnot.json for the uploaded items and syncs it.
 */
package com.dorlavio.szjc.sdk.sync;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorlavio.szjc.sdk.bean.DeviceEntity;
import com.dorlavio.szjc.sdk.bean.FdfBean;
import com.dorlavio.szjc.sdk.bean.HostType;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.download.BatchUploader;
import com.dorlavio.szjc.sdk.download.DownloadQueue;
import com.dorlavio.szjc.sdk.download.DownloadUrlBuilder;
import com.dorlavio.szjc.sdk.download.ResourceSyncManager;
import com.dorlavio.szjc.sdk.read.utils.DateUtils;
import com.dorlavio.szjc.sdk.read.utils.JsonFileUtils;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.analytics.AnalyticsLogger;
import com.velvalix.frame.utils.log.Logger;
import com.velvalix.frame.util.DateUtil;
import com.velvalix.frame.netutil.http.HttpUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class FdfSyncTask extends BaseSyncTask<FdfBean, FdfBean> {

    private String bookId;

    private String logTag = "FdfSyn";

    public FdfSyncTask(String bookId) {
        // The book id doubles as the sync key that SyncSession matches on.
        super(bookId, 1);
        this.bookId = bookId;
    }

    @Override
    public ArrayList<FdfBean> getItemsToDownload() {
        ArrayList<FdfBean> result = new ArrayList<>();

        // A fetched file is downloaded when no stored file has the same name ignoring case. When a
        // match exists, it is downloaded only if DateUtil.isAfter holds for the fetched time
        // against the stored time.
        for (FdfBean fetched : fetchedItems) {
            boolean need = true;
            for (FdfBean stored : storedItems) {
                if (fetched.getFdf_name().equalsIgnoreCase(stored.getFdf_name())) {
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
    public ArrayList<FdfBean> getItemsToUpload() {

        ArrayList<FdfBean> result = new ArrayList<>();
        // Nothing stored yields an empty list, which run treats as remote up to date.
        if (storedItems == null || storedItems.size() == 0) {
            return result;
        }

        // Only the first stored item is compared, since loadLocal yields at most one. The name
        // match here is case-sensitive. Returns null when an upload list is already set, which run
        // treats as nothing to upload.
        if (itemsToUpload == null || itemsToUpload.size() <= 0) {
            for (FdfBean fetched : fetchedItems) {
                if (!TextUtils.isEmpty(fetched.getFdf_name()) && fetched.getFdf_name().equals(storedItems.get(0).getFdf_name())) {
                    if (DateUtil.isAfter(storedItems.get(0).getLast_modify_time(), fetched.getLast_modify_time())) {
                        result.add(storedItems.get(0));
                    }
                }
            }
            return result;
        }
        return null;
    }


    @Override
    public ArrayList<FdfBean> loadLocal() {

        ArrayList<FdfBean> items = new ArrayList<>();

        // The path is cache dir + annot path + "/" + bookId + ".fdf"; a missing file gives an
        // empty list.
        File fdfFolder = new File(SessionManager.getInstance().getResourceCacheDir() + SessionManager.getInstance().buildAnnotPath(bookId) + "/" + bookId + ".fdf");
        if (fdfFolder.exists() && fdfFolder.isFile()) {
            FdfBean fdf = new FdfBean();
            FdfBean fdfBean = fdf;
            fdfBean.setFdf_name(fdfFolder.getName());
            // The file time is formatted to a string, the form later compared with fetched times
            // through DateUtil.isAfter.
            fdfBean.setLast_modify_time(DateUtils.format(fdfFolder.lastModified()));
            items.add(fdf);
        }
        return items;
    }

    @Override
    public ArrayList<FdfBean> fetchRemote() {
        List<DeviceEntity> list = SessionManager.getInstance().getDeviceList(HostType.UserHost);
        // No host device yields null, so run marks local done and uploads the stored file.
        if (list == null || list.size() == 0) {
            return null;
        }
        String url = DownloadUrlBuilder.buildFileUrl(list.get(0), SessionManager.getInstance().getTextBookAnnotPath(bookId));
        String result = new HttpUtils.RequestBuilder<String>().setBaseUrl(DownloadUrlBuilder.buildHostUrl(list.get(0))).setUrl(url).fetch();

        ArrayList<FdfBean> fdfs = null;
        try {
            Type type = new TypeToken<List<FdfBean>>() {
            }.getType();
            Gson gson = new Gson();
            fdfs = (ArrayList<FdfBean>) gson.fromJson(result, type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Filtering runs only when more than one entry comes back, so a single entry is kept
        // whatever its name. Entries are kept when their name equals bookId.fdf ignoring case; for
        // bookId "B1", "b1.fdf" stays.
        if (fdfs != null && fdfs.size() > 1) {
            //只保留本书的fdf
            ListIterator<FdfBean> lit = fdfs.listIterator();
            String targetName = (bookId + ".fdf").toLowerCase();
            while (lit.hasNext()) {
                FdfBean item = lit.next();
                if (TextUtils.isEmpty(item.getFdf_name()) || !targetName.equals(item.getFdf_name().toLowerCase()))
                    lit.remove();
            }
        }

        return fdfs;
    }

    @Override
    public void applyItems(ArrayList<FdfBean> collection) {
        // An empty list settles the local side without starting a queue.
        if (collection == null || collection.isEmpty()) {
            this.localDone = true;
            this.fdfs = null;
            return;
        }

        File saveFdfFolder = new File(SessionManager.getInstance().getResourceCacheDir() + SessionManager.getInstance().buildAnnotPath(bookId));
        if (!saveFdfFolder.exists()) {
            saveFdfFolder.mkdirs();
        }

        // The queue finishes later. onFinish clears itemsToDownload, sets localDone and calls
        // notifyIfDone, which posts only if remoteDone is also set.
        DownloadQueue downloadQueue = new DownloadQueue(toDownloadResources(collection)) {
            @Override
            public void onFinish() {
                Logger.info(logTag, "download finish");
                FdfSyncTask.this.itemsToDownload = null;
                FdfSyncTask.this.localDone = true;
                FdfSyncTask.this.notifyIfDone();
                AnalyticsLogger.log("jx200034", "点击[教材同步]下载的FDF信息结束");
            }

            @Override
            public void onStart() {
                AnalyticsLogger.log("jx200033", "点击[教材同步]下载的FDF信息开始");
            }
        };

        this.fdfs = collection;

        downloadQueue.start();
    }

    private List<FdfBean> fdfs;

    private List<FdfBean> annotations;

    @Override
    public void uploadItems(ArrayList<FdfBean> collection) {
        if (collection == null || collection.isEmpty()) {
            this.remoteDone = true;
            this.annotations = null;
            return;
        }

        // onFinish may run after markDone has already set remoteDone, and it then calls
        // notifyIfDone again.
        BatchUploader uploader = new BatchUploader(toUploadResources(collection)) {
            @Override
            public void onFinish() {
                Logger.info(logTag, "upload finish");
                FdfSyncTask.this.itemsToUpload = null;
                FdfSyncTask.this.remoteDone = true;
                FdfSyncTask.this.notifyIfDone();
                AnalyticsLogger.log("jx200032", "点击[教材同步]上传FDF信息结束");
            }

            @Override
            public void onStart() {
                AnalyticsLogger.log("jx200031", "点击[教材同步]上传FDF信息开始");
            }
        };
        uploader.start();

        // Set after start() but before run reaches markDone on this same thread, so markDone sees
        // the uploaded list.
        this.annotations = collection;
    }

    private ArrayList<ResourceBean> toUploadResources(List<FdfBean> list) {
        ArrayList<ResourceBean> resources = new ArrayList<>();
        if (list != null) {
            for (FdfBean fdfBean : list) {
                resources.add(toUploadResource(fdfBean));
            }
        }
        return resources;
    }

    private ArrayList<ResourceBean> toDownloadResources(List<FdfBean> list) {
        ArrayList<ResourceBean> resources = new ArrayList<>();
        if (list != null) {
            for (FdfBean fdfBean : list) {
                resources.add(toDownloadResource(fdfBean));
            }
        }
        return resources;
    }

    private ResourceBean toDownloadResource(FdfBean fdfBean) {
        ResourceBean resourceBean = new ResourceBean();
        resourceBean.setTitle(fdfBean.getFdf_name());
        resourceBean.setFile_format(".fdf");
        // A file with no name falls back to bookId.fdf; the path is relative to the annot path.
        String localPath = "" + SessionManager.getInstance().buildAnnotPath(bookId) + (TextUtils.isEmpty(fdfBean.getFdf_name()) ? (bookId + ".fdf") : fdfBean.getFdf_name());
        resourceBean.setFile_path(localPath);
        resourceBean.setLoacl_path(localPath);
        return resourceBean;
    }

    private ResourceBean toUploadResource(FdfBean fdfBean) {
        ResourceBean resourceBean = new ResourceBean();
        resourceBean.setTitle(fdfBean.getFdf_name());
        resourceBean.setFile_format(".fdf");
        // Each upload resource gets a fresh random id.
        resourceBean.setId(UUID.randomUUID().toString());
        String localPath = SessionManager.getInstance().buildAnnotPath(bookId) + fdfBean.getFdf_name();
        resourceBean.setFile_path(localPath);
        resourceBean.setLoacl_path(localPath);
        return resourceBean;
    }

    /**
     * Writes the given items as TextBookAnnot.json under the cached annot directory, creating it
     * if needed. The file is handed to syncBookmarksSilently only when annotations is non-empty.
     * The resource's local path is relative.
     */
    private void saveAnnotationsJson(ArrayList<FdfBean> fdfBeans) {

        String filePath = SessionManager.getInstance().buildAnnotPath(bookId);
        String cachePath = SessionManager.getInstance().getResourceCacheDir() + filePath;
        File file = new File(cachePath);
        if (!file.exists())
            file.mkdirs();
        String json = JsonFileUtils.toFdfJson(fdfBeans);
        JsonFileUtils.writeToFile(json, SessionManager.getInstance().getResourceCacheDir() + filePath, "TextBookAnnot.json");

        ResourceBean annotations = new ResourceBean();
        annotations.setId(UUID.randomUUID().toString());
        annotations.setFile_format(".json");
        annotations.setLoacl_path(filePath + "TextBookAnnot.json");
        annotations.setTitle("TextBookAnnot.json");
        if (this.annotations != null && this.annotations.size() > 0) {
            ResourceSyncManager.getInstance().syncBookmarksSilently(annotations);
        }
    }

    @Override
    public void markDone() {
        // Only uploaded items feed the JSON. remoteDone is set regardless, so run's notifyIfDone
        // then depends on localDone alone.
        ArrayList<FdfBean> items = new ArrayList<>();
        if (this.annotations != null)
            items.addAll(this.annotations);
        if (items.size() > 0)


            saveAnnotationsJson(dedupeByName(items));
        this.remoteDone = true;

    }

    /**
     * TreeSet drops later items whose name compares equal and returns the rest sorted by name. For
     * example, [b.fdf, a.fdf, b.fdf] becomes [a.fdf, b.fdf]. A null name throws
     * NullPointerException.
     */
    public static ArrayList<FdfBean> dedupeByName(ArrayList<FdfBean> source) {
        Set<FdfBean> set = new TreeSet<>(new Comparator<FdfBean>() {
            @Override
            public int compare(FdfBean o1, FdfBean o2) {
                return o1.getFdf_name().compareTo(o2.getFdf_name());
            }
        });
        set.addAll(source);
        return new ArrayList<>(set);
    }

    @Override
    public void onLocalUpToDate() {
    }

    @Override
    public void onRemoteUpToDate() {

    }

}
