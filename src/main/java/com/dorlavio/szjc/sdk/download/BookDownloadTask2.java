/*
 * Fetches a textbook's detail record, then asks each book host in turn for a per-chapter size list
 * and stops at the first host whose reply holds a non-empty fileSize array. Those sizes are stored
 * on the chapters, which are then saved to the database. The textbook record then gets its cover
 * URL, pdf path, a download status of 0 and a dotted date taken from the mobile file's modify
 * time. When bookCache is set it is filled with the base size, name, zip path and version and
 * queued with DownloadManager; otherwise the chapter list goes to the callback. Any exception
 * resets the book's stored download status to 0 and sends the message to the callback.
 */
package com.dorlavio.szjc.sdk.download;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.dorlavio.szjc.sdk.api.ApiEndpoint;
import com.dorlavio.szjc.sdk.api.ApiRequestBuilder;
import com.dorlavio.szjc.sdk.api.ResultCallback;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.bean.ChapterBean;
import com.dorlavio.szjc.sdk.bean.DeviceEntity;
import com.dorlavio.szjc.sdk.bean.HostType;
import com.dorlavio.szjc.sdk.bean.JsonTotalBean;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.netutil.http.HttpUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@NBSInstrumented
public class BookDownloadTask2 implements Runnable {

    private ResultCallback callback;
    private String bookId;
    /**
     * The constructor leaves this null. When it is set before run, download fills it in and
     * enqueues it instead of passing the chapters to the callback.
     */
    BookDownloadInfo bookCache;

    /**
     * callback may be null, in which case neither the success list nor the failure message is
     * delivered.
     */
    public BookDownloadTask2(String bookId, ResultCallback callback) {
        this.bookId = bookId;
        this.callback = callback;
    }

    /**
     * Blocks on every network fetch on the calling thread. Returns true only when all steps up to
     * the enqueue or the callback finish without throwing.
     */
    protected Boolean download() {

        boolean res = false;
        try {
            ApiEndpoint detailapiEndpoint = ApiEndpoint.BookDetail;
            // The id is added to the shared BookDetail endpoint before the fetch. The reply must
            // parse into a JsonTotalBean that has a textbook and a chapter list; a null at any
            // step lands in the outer catch.
            detailapiEndpoint.addParam("id", bookId);
            String bookDetailJson = new HttpUtils.RequestBuilder<String>()
                    .setApiBuilder(ApiRequestBuilder.getInstance())
                    .setRequestSpec(detailapiEndpoint)
                    .setRequestType(1)
                    .setCacheMode(0)
                    .fetch();
            Gson gson = new Gson();
            JsonTotalBean jsonTotalBean = NBSGsonInstrumentation.fromJson(gson, bookDetailJson, JsonTotalBean.class);
            String textBookCode = jsonTotalBean.getTextbook().getId();
            List<ChapterBean> chapterBeans = jsonTotalBean.getChapterList();

            String jsonSize = null;
            // Maps chapter id to zip size in bytes, using only the first host that returns a
            // non-empty fileSize array.
            Map<String, Long> fileMaps = new HashMap<>();
            List<DeviceEntity> bookEntities = SessionManager.getInstance().getDeviceList(HostType.BookHost);
            for (DeviceEntity entity : bookEntities) {
                try {
                    // Service types 2 and 6 go through the request builder when the host is public
                    // and through HttpHelper otherwise. Type 5 always uses HttpHelper. Any other
                    // type uses the builder with buildHostUrl as the base.
                    if (entity.getService_type() == 2 || entity.getService_type() == 6) {
                        if (entity.isPublic()) {
                            jsonSize = new HttpUtils.RequestBuilder<String>()
                                    .setBaseUrl(DownloadUrlBuilder.buildHostUrl(entity))
                                    .setUrl(DownloadUrlBuilder.getBookFileUrl(entity, textBookCode))
                                    .fetch();
                        } else
                            jsonSize = HttpHelper.getText(DownloadUrlBuilder.getBookFileUrl(entity, textBookCode));
                    } else if (entity.getService_type() == 5) {
                        jsonSize = HttpHelper.getText(DownloadUrlBuilder.getBookFileUrl(entity, textBookCode));
                    } else {
                        jsonSize = new HttpUtils.RequestBuilder<String>()
                                .setBaseUrl(DownloadUrlBuilder.buildHostUrl(entity))
                                .setUrl(DownloadUrlBuilder.getBookFileUrl(entity, textBookCode))
                                .fetch();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An empty reply moves on to the next host.
                if (TextUtils.isEmpty(jsonSize)) {
                    continue;
                } else {
                    JSONArray fileSized;
                    try {
                        // A reply that is not JSON, or that lacks a fileSize array, skips to the
                        // next host instead of failing the whole download.
                        fileSized = NBSJSONObjectInstrumentation.init(jsonSize).optJSONArray("fileSize");
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    if (fileSized != null && fileSized.length() > 0) {
                        for (int i = 0; i < fileSized.length(); i++) {
                            JSONObject file = fileSized.optJSONObject(i);
                            // Only the first key of each entry is read. For example, {"c1": 2048}
                            // gives the fileMaps entry c1 -> 2048. A non-numeric value makes
                            // getLong throw into the outer catch.
                            Iterator<String> iterator = file.keys();
                            if (iterator.hasNext()) {
                                String key = iterator.next();
                                Long size = file.getLong(key);
                                fileMaps.put(key, size);
                            }
                        }
                        // Leaves the host loop after the first host with a non-empty array, so
                        // later hosts are not asked.
                        break;
                    }
                }
            }

            // Chapters missing from the size list get 0, so saveChapters sees a size on every
            // chapter.
            for (ChapterBean chapterBean : chapterBeans) {
                Long size = fileMaps.get(chapterBean.getId());
                chapterBean.setZip_size(size == null ? 0L : size);
            }
            BookDatabase.getInstance().saveChapters(chapterBeans);

            String version = jsonTotalBean.getFileMobie().getPath();
            String filePath = "/pub_cloud/51/" + textBookCode + "/" + textBookCode + ".pdf";
            // Both paths are built from the textbook code. For code T1, path is
            // /pub_cloud/32/T1/T1.zip and local_path is /pub_cloud/51/T1/T1.pdf.
            String path = "/pub_cloud/32/" + textBookCode + "/" + textBookCode + ".zip";
            String local_path = "/pub_cloud/51/" + textBookCode + "/" + textBookCode + ".pdf";
            String coverUrl = jsonTotalBean.getPreview();
            long size = jsonTotalBean.getFileMobie().getSize();
            BookBean bookBean = jsonTotalBean.getTextbook();
            bookBean.setCover_url(coverUrl);
            bookBean.setLocal_path(local_path);
            bookBean.setDownload_status(0);
            String modifyTime = jsonTotalBean.getFileMobie().getS_modify_time();
            // modifyTime must match yyyy-MM-dd HH:mm:ss. The time part is dropped and the dashes
            // become dots. A null value or any other format throws and fails the whole download.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(modifyTime);
            String year = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(date);
            bookBean.setYear(year);

            if (bookCache != null) {
                bookCache.setBaseSize(size);
                bookCache.setName(textBookCode);
                bookCache.setPath(path);
                bookCache.setVersion(version);
                // fileMaps is never null here. When no host gave sizes, the emptiness check leaves
                // the cache's own chapter sizes as they were.
                if (fileMaps != null && !fileMaps.isEmpty()) {
                    if (!EmptyUtil.isEmpty(bookCache.getChapters())) {
                        for (ChapterBean chapterBean : bookCache.getChapters()) {
                            chapterBean.setZip_size(fileMaps.get(chapterBean.getId()) == null ? 0 : fileMaps.get(chapterBean.getId()));
                        }
                    }
                }
                // The cache is queued even when no host returned sizes.
                DownloadManager.getInstance().enqueue(bookCache);
            } else {
                if (callback != null)
                    callback.onResult(chapterBeans);
            }
            res = true;

        } catch (Exception e) {
            e.printStackTrace();
            // Resets the stored download status for this book id to 0 before the error is
            // reported.
            BookDatabase.getInstance().updateBookDownloadStatus(0, bookId);
            if (callback != null)
                callback.onFailure(e.getMessage());
        }


        return res;
    }

    @Override
    public void run() {
        // The boolean result is dropped. Callers learn the outcome only through the callback or
        // the download queue.
        download();
    }

}
