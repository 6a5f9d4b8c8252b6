/*
 * Updates one stored book. It asks the server for the book's update info using the stored tb and
 * resource versions. On a worker thread it then deletes the last update's unpacked resource files,
 * fetches per-chapter zip sizes from the book hosts, saves the server chapter list and queues a
 * group download of the book PDF plus changed resources. When the group completes, the new PDF
 * replaces the old one, the stored versions are raised and pending chapters are marked with status
 * 1. Results go out on EventBus as DownloadTask events of task type 2, and checkUpdate is the
 * static entry that queues a task.
 */
package com.dorlavio.szjc.sdk.task;

import android.text.TextUtils;
import android.util.Log;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.api.ApiEndpoint;
import com.dorlavio.szjc.sdk.api.ApiRequestBuilder;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.bean.ChapterBean;
import com.dorlavio.szjc.sdk.bean.CheckBook;
import com.dorlavio.szjc.sdk.bean.DeviceEntity;
import com.dorlavio.szjc.sdk.bean.HostType;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.bean.UpBookBean;
import com.dorlavio.szjc.sdk.bean.UpdateBean;
import com.dorlavio.szjc.sdk.bean.UpdateBookTotalBean;
import com.dorlavio.szjc.sdk.download.DownloadUrlBuilder;
import com.dorlavio.szjc.sdk.download.HttpHelper;
import com.dorlavio.szjc.sdk.sync.JsCacheThread;
import com.dorlavio.szjc.sdk.event.DownloadTask;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.download.DownloadManager;
import com.velvalix.frame.download.core.DownloadGroup;
import com.velvalix.frame.download.core.DownloadItem;
import com.velvalix.frame.download.core.GroupDownloader;
import com.velvalix.frame.download.core.QueueTask;
import com.velvalix.frame.netutil.http.HttpUtils;
import com.velvalix.frame.netutil.http.callback.ResponseCallback;
import com.velvalix.frame.netutil.http.network.NetworkUtils2;
import com.velvalix.frame.util.FileUtil;
import com.velvalix.frame.json.GsonHelper;
import com.velvalix.frame.thread.ThreadPoolManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class BookUpdateTask implements QueueTask {

    /**
     * Filled by a field initializer when the task is constructed, so it holds the host list of the
     * session at that moment; startBookDownload uses only its first entry.
     */
    List<DeviceEntity> bookHosts = SessionManager.getInstance().getDeviceList(HostType.BookHost);
    /**
     * Set to 0 and to the first host in startBookDownload, and that host signs every download URL
     * of the group.
     */
    int currentIndex;
    DeviceEntity currentEntity;

    String bookId;

    /**
     * Filled lazily by applyZipSizes and stays null when no chapter qualifies; read only in
     * onComplete, and only after a successful update.
     */
    private List<ChapterBean> pendingChapters;

    public BookUpdateTask(String bookId) {
        this.bookId = bookId;
    }


    @Override
    public void execute() {
        // The version values come from the stored record, so the book must already be in
        // BookDatabase when execute runs.
        BookBean book = BookDatabase.getInstance().getBook(bookId);
        ApiEndpoint endpoint = ApiEndpoint.GetBookUpdateInfo;
        // The endpoint is reached through a static reference, so the same object is reused across
        // calls; earlier parameters are cleared before this book's three are set.
        endpoint.clearParams();
        endpoint.putParam("tb_id", bookId);
        endpoint.putParam("tb_version", "" + book.getTb_version());
        endpoint.putParam("res_version", "" + book.getRes_version());
        new HttpUtils.RequestBuilder<String>()
                .setDataSource(ApiRequestBuilder.getInstance())
                .setEndpoint(endpoint)
                .setRequestType(1)
                .setCacheMode(0)
                .setCallback(new ResponseCallback() {

                    @Override
                    public void Success(String json) {
                        UpBookBean upBook = GsonHelper.getInstance().fromJson(json, UpBookBean.class);
                        // An unparseable response, or one without tb_map, is handled like a
                        // request error: status 9 is posted and the task is removed from the
                        // dispatcher.
                        if (upBook == null || upBook.tb_map == null) {
                            postStatus(9);
                            TransferEventDispatcher.getInstance().removeTask(bookId);
                            return;
                        }
                        // The file deletes and the blocking host requests in applyZipSizes run on
                        // the third pool, not on the response callback thread. Old files are
                        // removed before the new download is queued, so freshly downloaded files
                        // are not deleted.
                        ThreadPoolManager.getThirdPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                //在下载之前先删除上次更新的所有内容
                                clearResourceFiles(upBook.res_list);
                                //检索zip的大小，根据章节下载列表
                                applyZipSizes(upBook);
                                startBookDownload(upBook);
                            }
                        });
                    }

                    @Override
                    public void Error(Object... objects) {
                        postStatus(9);
                        TransferEventDispatcher.getInstance().removeTask(bookId);
                    }
                }).dispatch();
    }

    /**
     * Tries the book hosts in order until one returns a non-empty "fileSize" array whose elements
     * are objects mapping a chapter id to a size. For example, [{"c1":1024},{"c2":0}] gives sizes
     * {c1=1024, c2=0}. Each chapter in the server list then gets its zip size, and the whole list
     * is saved.
     */
    private void applyZipSizes(UpBookBean upBook) {
        if(upBook == null || upBook.tb_map == null || upBook.tb_map.chapter_list == null){
            return;
        }
        List<ChapterBean> localTocList = upBook.tb_map.chapter_list;
        Map<String, Long> sizes = null;
        List<DeviceEntity> deviceLst = SessionManager.getInstance().getDeviceList(HostType.BookHost);
        for (DeviceEntity entity : deviceLst) {
            String res = null;
            try {
                // Service types 2 (non-public only) and 5 fetch the text through HttpHelper; every
                // other host goes through a request with its own base URL.
                if (entity.getService_type() == 2 && !entity.isPublic()) {
                    res = HttpHelper.getText(DownloadUrlBuilder.getBookFileUrl(entity, bookId));
                } else if (entity.getService_type() == 5) {
                    res = HttpHelper.getText(DownloadUrlBuilder.getBookFileUrl(entity, bookId));
                } else {
                    res = new HttpUtils.RequestBuilder<String>()
                            .setBaseUrl(DownloadUrlBuilder.buildHostUrl(entity))
                            .setUrl(DownloadUrlBuilder.getBookFileUrl(entity, bookId))
                            .fetch();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An exception or an empty body moves on to the next host.
            if (TextUtils.isEmpty(res)) continue;
            try {
                JSONArray array = NBSJSONObjectInstrumentation.init(res).optJSONArray("fileSize");
                if (array == null || array.length() <= 0) {
                    continue;
                }
                // Sizes are rebuilt for each host and the loop breaks after the first array that
                // parses fully. A JSONException partway through leaves that host's partial entries
                // in place until a later host replaces them.
                sizes = new HashMap<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    Iterator<String> keys = obj.keys();
                    // Only the first key of each object is read; further keys in the same object
                    // are ignored.
                    if (keys.hasNext()) {
                        String key = keys.next();
                        sizes.put(key, obj.getLong(key));
                    }
                }
                break;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Only local chapters whose download status is 1 are put into the two lookup maps.
        List<ChapterBean> localList = BookDatabase.getInstance().queryChapters(bookId);
        Map<String, ChapterBean> map = new HashMap<>();
        Map<String, ChapterBean> validMap = new HashMap<>();
        for (ChapterBean c : localList) {
            if (c.getDownload_status() == 1) {
                map.put(c.getId(), c);
                validMap.put(c.getId(), c);
            }
        }
        //如果没有列表 全部更新
        if (sizes == null || sizes.isEmpty()) {
            for (ChapterBean chapter : localTocList) {
                chapter.setZip_size(0);
                chapter.setDownload_status(1);
            }
        } else {
            // Traced: c2 with size 0, or absent from sizes, gets status 1 at once. c1 with size
            // 1024, stored locally with status 1, is found in map and added. c3 with size 500 and
            // no local entry misses both maps and is also added. So every chapter with a nonzero
            // size ends up in pendingChapters.
            for (ChapterBean chapter : localTocList) {
                Long size = sizes.get(chapter.getId());
                chapter.setZip_size(size == null ? 0 : size);
                if (chapter.getZip_size() == 0) {
                    chapter.setDownload_status(1);
                } else if (map.containsKey(chapter.getId())) {
                    if (pendingChapters == null) {
                        pendingChapters = new ArrayList<>();
                    }
                    pendingChapters.add(chapter);
                } else if (!validMap.containsKey(chapter.getId())) {
                    if (pendingChapters == null) {
                        pendingChapters = new ArrayList<>();
                    }
                    pendingChapters.add(chapter);
                }
            }
        }

        // Saved before the download starts, so pending chapters keep their server status until
        // onComplete writes them again with status 1.
        BookDatabase.getInstance().saveChapters(localTocList);

    }

    /**
     * Returns without queuing anything when there are no book hosts. The PDF item uses bookId as
     * its id and is saved as "<bookId>up.pdf", so the current PDF stays in place until completion.
     */
    private void startBookDownload(UpBookBean upBook) {
        if (upBook == null || bookHosts.isEmpty()) {
            return;
        }
        //下载模块
        currentEntity = bookHosts.get(0);
        currentIndex = 0;
        DownloadGroup model = new DownloadGroup(bookId);
        ArrayList<DownloadItem> list = new ArrayList<>();
        String pdfsrc = "/pub_cloud/51/" + bookId + "/" + bookId + ".pdf";
        String dir = SessionManager.getInstance().getPub51Dir() + bookId + "/";
        String pdfName = bookId + "up.pdf";
        // The leading slash is dropped before signing, e.g. "/pub_cloud/51/b1/b1.pdf" becomes
        // "pub_cloud/51/b1/b1.pdf".
        if (pdfsrc.startsWith("/") && pdfsrc.length() > 3) {
            pdfsrc = pdfsrc.substring(1);
        }
        String pdfUrl = DownloadUrlBuilder.buildSignedFileUrl(currentEntity, pdfsrc, true);
        list.add(new DownloadItem(bookId, pdfUrl, pdfName, dir));
        if (upBook.res_list != null) {
            for (ResourceBean item : upBook.res_list) {
                // Resources with state 70 are not downloaded.
                if (item.getS_state() == 70) {
                    continue;
                }
                // The file path is split at its last '/', e.g. "b1/img/a.png" gives directory
                // "<resource cache>b1/img" and name "a.png".
                String savePath = SessionManager.getInstance().getResourceCacheDir() + item.getFile_path().substring(0, item.getFile_path().lastIndexOf("/"));
                String saveName = item.getFile_path().substring(item.getFile_path().lastIndexOf("/") + 1, item.getFile_path().length());
                // A path that resolves outside the resource cache directory is skipped before any
                // directory is created for it.
                if (!isInsideDir(new File(SessionManager.getInstance().getResourceCacheDir()), new File(savePath, saveName))) {
                    continue;
                }
                File temp = new File(savePath);
                if (!temp.exists()) {
                    temp.mkdirs();
                }
                String filePath = item.getFile_path();
                // An .html resource is requested and saved as .ppub; String.replace swaps every
                // ".html" in the name and path, not only the suffix.
                if (saveName.endsWith(".html")) {
                    saveName = saveName.replace(".html", ".ppub");
                    filePath = filePath.replace(".html", ".ppub");
                }
                String url = DownloadUrlBuilder.buildSignedFileUrl(currentEntity, filePath, true);
                list.add(new DownloadItem(item.getId(), url, saveName, savePath));
            }
        }

        if (list.isEmpty()) return;

        //默认下载zip大小
        model.setTotalSize(upBook.tb_map.size);
        model.setItems(list);
        GroupDownloader loader = new GroupDownloader(model, new GroupDownloader.Listener() {
            @Override
            public boolean beforeDownload(DownloadItem item, GroupDownloader controller) {
                String url = item.getUrl();
                if (DownloadUrlBuilder.isSignatureUrl(url)) {
                    // on the main thread the signed url is fetched asynchronously
                    if (Thread.currentThread().getId() == 1) {
                        HttpHelper.request(url, new HttpHelper.ResponseCallback() {
                            @Override
                            public void onSuccess(String str) {
                                item.setUrl(str);
                                controller.proceed(item);
                            }

                            @Override
                            public void onError(Object... objects) {
                                controller.abort();
                            }
                        });
                        return true;
                    } else {
                        // Off that thread the signed URL is resolved with a blocking call and
                        // written into the item before returning.
                        String ret = HttpHelper.fetchResult(url);
                        item.setUrl(ret);
                    }
                }
                return false;
            }

            @Override
            public void onProgress(String id, float progress, String speed) {
                Log.i("UpdateBookTask", "onProgress =" + progress + "--- speed =" + speed);
                // Progress is truncated to an int and posted with code 3 together with the speed
                // text.
                postProgress(3, (int) progress, speed);
            }

            @Override
            public void onError(String id, String msg) {
                // Errors on single items are only logged; no status event is posted and the task
                // is not removed here.
                Log.i("UpdateBookTask", "onError_id =" + id + "--- msg =" + msg);
            }

            @Override
            public void onBytesProgress(String id, long completed, long total, float percent) {
            }

            @Override
            public void onComplete(String id) {
                // Only a completion reported under bookId is handled; other ids are ignored.
                if (id.equals(bookId)) {
                    //当所有的数据全部下载完成，就替换书中原有的pdf文件
                    File pdfFile = new File(SessionManager.getInstance().getPub51Dir() + "/" + bookId, bookId + ".pdf");
                    File upPdfFile = new File(SessionManager.getInstance().getPub51Dir() + "/" + bookId, bookId + "up.pdf");
                    // Success depends only on whether the downloaded up.pdf exists; the outcome of
                    // the resource items is not checked.
                    boolean updated = upPdfFile.exists();
                    if (updated) {//当pdf下载成功
                        if (pdfFile.exists()) {
                            pdfFile.delete();
                        }
                        // The old PDF is deleted first so the new file can take its name. The
                        // stored record then gets the versions and ex_rely from tb_map, and a
                        // JsCacheThread is started for the book.
                        upPdfFile.renameTo(pdfFile);
                        BookBean bb = BookDatabase.getInstance().getBook(bookId);
                        bb.setRes_version(upBook.tb_map.res_version);
                        bb.setTb_version(upBook.tb_map.tb_version);
                        bb.setEx_rely(upBook.tb_map.ex_rely);
                        BookDatabase.getInstance().upsertBook(bb);
                        JsCacheThread jsCacheThread = new JsCacheThread(bookId, true);
                        ThreadPoolManager.getThirdPool().execute(jsCacheThread);
                    }
                    //删除请求队列信息
                    DownloadManager.getInstance().remove(bookId);
                    //更新成功或失败
                    postStatus(updated ? 8 : 9);
                    TransferEventDispatcher.getInstance().removeTask(bookId);
                    // After a failure the pending chapters keep the status saved in applyZipSizes.
                    if (updated && pendingChapters != null && pendingChapters.size() > 0) {
                        for (ChapterBean c : pendingChapters) {
                            c.setDownload_status(1);
                        }
                        BookDatabase.getInstance().saveChapters(pendingChapters);
                    }

                }

            }
        });

        DownloadManager.getInstance().add(bookId, loader);
    }


    /**
     * Deletes the previous unpacked copies under "<resource cache>/<bookId>". Paths ending in
     * "html" or ".images" are looked up by the resource id, and all others by their file path.
     * Does nothing when the list is empty or the directory is missing.
     */
    private void clearResourceFiles(List<ResourceBean> res_list) {
        if (res_list == null || res_list.isEmpty()) return;
        //进行对应的书的解压后的文件，进行删除
        File file = new File(SessionManager.getInstance().getResourceCacheDir() + "/" + bookId);
        if (!file.exists()) return;

        for (ResourceBean res : res_list) {
            File target = !res.getFile_path().endsWith("html") && !res.getFile_path().endsWith(".images") ? new File(file, res.getFile_path()) : new File(file, res.getId());
            if (!isInsideDir(file, target)) {
                continue;
            }
            FileUtil.deleteFile(target);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The separator is
     * added so "/cache/b1" does not count "/cache/b10/x" as inside. An IOException counts as
     * outside, so callers skip that file.
     */
    private static boolean isInsideDir(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void cancel() {
        // Only removes the queued download; no status event is posted and the dispatcher entry is
        // left as is.
        DownloadManager.getInstance().remove(bookId);
    }

    /**
     * Posts a status event with extra code 0 and task type 2.
     */
    private void postStatus(int code) {
        DownloadTask event = new DownloadTask(code, bookId);
        event.setExtraCode(0);
        event.setTaskType(2);
        EventBus.getDefault().post(event);
    }

    private void postProgress(int code, int progress, String msg) {
        DownloadTask event = new DownloadTask(code, bookId);
        event.setTaskType(2);
        event.setProgress(progress);
        event.setSpeed(msg);
        EventBus.getDefault().post(event);
    }

    /**
     * Returns silently without a network connection. Otherwise it sends a one-entry tb_list as
     * JSON and queues a BookUpdateTask only when the result code is "110", the returned list is
     * not empty and its first entry has renew set. Request errors and parse exceptions are
     * ignored.
     */
    public static void checkUpdate(final BookBean book) {
        if (!NetworkUtils2.isNetworkAvailable(SzjcSdk.getContext())) return;
        List<CheckBook> tb_list = new ArrayList<>();
        tb_list.add(new CheckBook(book.getId(), book.getTb_version(), book.getRes_version(), null));
        ApiEndpoint endpoint = ApiEndpoint.My_Book_update;
        endpoint.putParam("tb_list", GsonHelper.getInstance().toJson(tb_list));
        new HttpUtils.RequestBuilder().setDataSource(ApiRequestBuilder.getInstance())
                .setEndpoint(endpoint)
                .setRequestType(1)
                .setCacheMode(0)
                .setCallback(new ResponseCallback() {
                    @Override
                    public void Success(String s) {
                        try {
                            UpdateBookTotalBean bean = GsonHelper.getInstance().fromJson(s, UpdateBookTotalBean.class);
                            if ("110".equals(bean.get_APP_RESULT_OPT_CODE())) {
                                if (bean != null && bean.getTbList() != null && !bean.getTbList().isEmpty()) {
                                    UpdateBean updateBean = bean.getTbList().get(0);
                                    if (updateBean.renew) {
                                        // The task is registered in TransferEventDispatcher under
                                        // the book id, the same key the task later uses to remove
                                        // itself.
                                        BookUpdateTask updateTask = new BookUpdateTask(book.getId());
                                        TransferEventDispatcher.getInstance().addTask(book.getId(), updateTask);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void Error(Object... objects) {

                    }
                }).dispatch();
    }
}
