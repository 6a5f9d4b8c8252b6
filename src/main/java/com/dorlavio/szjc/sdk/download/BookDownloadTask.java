/*
 * Turns a download request into a queued download as a background job. run takes the periodical
 * path when the request's bookId field is 4 and the book path otherwise; the book path uses
 * fetchBookInfo, or fetchBookInfoAlt when SessionManager.offlineMode is set. Each fetch method
 * calls the server and stores the book or periodical and its chapters through BookDatabase. It
 * then rewrites the shared request with sizes, paths and the server id and hands it to
 * DownloadManager.enqueue. The fetch result code (0 failure, 1 no permission, 2 queued) becomes a
 * toast on the main thread and, on failure, a DownloadTask event; run then notifies
 * DownloadManager2 with the request's final name.
 */
package com.dorlavio.szjc.sdk.download;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorlavio.szjc.sdk.api.ApiEndpoint;
import com.dorlavio.szjc.sdk.api.ApiRequestBuilder;
import com.dorlavio.szjc.sdk.api.BookEngine;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.bean.CenterPeriodicalBean;
import com.dorlavio.szjc.sdk.bean.ChapterBean;
import com.dorlavio.szjc.sdk.bean.DeviceEntity;
import com.dorlavio.szjc.sdk.bean.HostType;
import com.dorlavio.szjc.sdk.bean.JsonTotalBean;
import com.dorlavio.szjc.sdk.bean.QiKanChapterBean;
import com.dorlavio.szjc.sdk.bean.QiKanVersionBean;
import com.dorlavio.szjc.sdk.event.DownloadTask;
import com.dorlavio.szjc.sdk.event.ToggleState;
import com.dorlavio.szjc.sdk.util.BookType;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.core.listener.TaskListener;
import com.velvalix.frame.netutil.http.HttpUtils;
import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.thread.ThreadHelper;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only run does work; onStart and onFinish are empty. Every fetch call returns its response body
 * directly, so run blocks on the network for the whole fetch.
 */
public class BookDownloadTask implements TaskListener, Runnable {
    private Context context;
    /**
     * The fetch methods overwrite this object's name, path, sizes and chapters in place before
     * handing it to DownloadManager, which then keeps and queues it.
     */
    private BookDownloadInfo request;

    public BookDownloadTask(Context context, BookDownloadInfo request) {
        this.context = context;
        this.request = request;
    }

    @Override
    public void run() {
        // A bookId of 4 marks a periodical request; fetchPeriodicalInfo writes 4 back before
        // enqueueing, so the marker survives its rewrite of the request.
        if (request.bookId == 4) {
            downloadAndReport();
        } else {
            showDownloadResult();
        }
        // This runs after either path, whatever the result. getBookId is read only now, so a
        // successful fetch reports the server id it wrote into the request, not the name the
        // request came in with.
        DownloadManager2.getInstance().notifyFinished(getBookId());
    }

    /**
     * Offline mode skips the permission check that fetchBookInfo makes; fetchBookInfoAlt only
     * returns 0 or 2.
     */
    private void showDownloadResult() {
        int result;
        if (SessionManager.offlineMode) {
            result = fetchBookInfoAlt();
        }else {
            result = fetchBookInfo();
        }

        // Codes 0 and 1 both post a DownloadTask of type 9 with error code 2 after the toast; only
        // the toast text differs. Code 2 posts no event here because enqueue posts its own.
        switch (result) {
            case 0:// 异常
                ThreadHelper.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "创建下载任务失败，请重试！", Toast.LENGTH_SHORT).show();
                    }
                });
                DownloadTask downloadTask = new DownloadTask(9, request.getName(), null);
                downloadTask.setErrorCode(2);
                EventBus.getDefault().post(downloadTask);
                break;

            case 1:// 无权限
                ThreadHelper.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "无权限下载", Toast.LENGTH_SHORT).show();
                    }
                });
                DownloadTask downloadTask1 = new DownloadTask(9, request.getName(), null);
                downloadTask1.setErrorCode(2);
                EventBus.getDefault().post(downloadTask1);
                break;

            case 2:// 成功
                ThreadHelper.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "已加入下载队列……", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        }
    }

    /**
     * The two ToggleState events bracket the blocking fetch. fetchPeriodicalInfo catches Exception
     * itself, so an ordinary failure still reaches the inactive event. It only returns 0 or 2, so
     * the no-permission case is not reached from here.
     */
    private void downloadAndReport() {
        ToggleState state = new ToggleState();
        state.setActive(true);
        EventBus.getDefault().post(state);
        int result = fetchPeriodicalInfo();
        ToggleState state1 = new ToggleState();
        state1.setActive(false);
        EventBus.getDefault().post(state1);
        switch (result) {
            case 0:// 异常
                ThreadHelper.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "创建下载任务失败，请重试！", Toast.LENGTH_SHORT).show();
                    }
                });
                DownloadTask downloadTask = new DownloadTask(9, request.getName(), null);
                downloadTask.setErrorCode(2);
                EventBus.getDefault().post(downloadTask);
                break;

            case 1:// 无权限
                ThreadHelper.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "无权限下载", Toast.LENGTH_SHORT).show();
                    }
                });
                DownloadTask downloadTask1 = new DownloadTask(9, request.getName(), null);
                downloadTask1.setErrorCode(2);
                EventBus.getDefault().post(downloadTask1);
                break;

            case 2:// 成功
                ThreadHelper.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "已加入下载队列……", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onFinish() {

    }

    /**
     * The request name serves as the id key that DownloadManager queues and removes by; the result
     * is empty when there is no request.
     */
    public String getBookId() {
        return request == null ? "" : request.getName();
    }

    /**
     * 校验下载权限并获取教材详情，加入下载队列
     *
     * @return 0 失败，1 无权限，2 成功
     */
    protected Integer fetchBookInfo() {
        // Any exception from the API calls, JSON or Gson parsing, date parsing or database writes
        // lands in the final catch, which sets status 0 for the book and returns 0.
        try {
            ApiEndpoint check = ApiEndpoint.checkBook;
            check.addParam("textbookId", request.getName());
            String authJson = new HttpUtils.RequestBuilder<>().setRequestBuilder(ApiRequestBuilder.getInstance())
                    .setEndpoint(check)
                    .setRequestType(1)
                    .setCacheMode(0).fetch();
            if (TextUtils.isEmpty(authJson)) {
                return 0;
            }

            JSONObject json = new JSONObject(authJson);
            // There are two gates: the response code must be 110 and returnFlag must be 1. A
            // missing field reads as 0 through optInt, so it counts as no permission rather than
            // as an error.
            int appCode = json.optInt("_APP_RESULT_OPT_CODE");
            if (appCode != 110) {
                return 1;
            }

            int isAuth = json.optInt("returnFlag");
            if (isAuth != 1) {
                return 1;
            }

            ApiEndpoint bookDetail = ApiEndpoint.BookDetail;
            bookDetail.addParam("id", request.getName());
            String response = new HttpUtils.RequestBuilder<>().setRequestBuilder(ApiRequestBuilder.getInstance())
                    .setEndpoint(bookDetail)
                    .setRequestType(1)
                    .setCacheMode(0).fetch();
            Gson gson = new Gson();
            // If the detail has no textbook or fileMobie object, a later call on it throws into
            // the outer catch and the method returns 0.
            JsonTotalBean catalog = gson.fromJson(response, JsonTotalBean.class);
            String bookId = catalog.getTextbook().getId();
            List<ChapterBean> chapterBeanList = catalog.getChapterList();
            // Hosts are tried in list order until one yields sizes. A failed request to one host
            // is printed, and that host is skipped.
            List<DeviceEntity> hostList = SessionManager.getInstance().getDeviceList(HostType.BookHost);
            Map<String, Long> sizeList = new HashMap<>();
            for (DeviceEntity entity : hostList) {
                String resp = null;
                try {
                    // The host's service_type picks the client. Types 2 and 6 use HttpUtils with a
                    // base URL when public and HttpHelper.getText when not. Type 5 uses HttpHelper
                    // only when SessionManager.resourceEnabled is set. Every other type uses
                    // HttpUtils.
                    if (entity.getService_type() == 2 || entity.getService_type() == 6) {
                        if (entity.isPublic()) {
                            resp = new HttpUtils.RequestBuilder<>().setBaseUrl(DownloadUrlBuilder.buildHostUrl(entity))
                                    .setUrl(DownloadUrlBuilder.getBookFileUrl(entity, bookId))
                                    .fetch();
                        } else {
                            resp = HttpHelper.getText(DownloadUrlBuilder.getBookFileUrl(entity, bookId));
                        }
                    } else if (entity.getService_type() == 5) {
                        if (SessionManager.resourceEnabled) {
                            resp = HttpHelper.getText(DownloadUrlBuilder.getBookFileUrl(entity, bookId));
                        }else {
                            resp = new HttpUtils.RequestBuilder<>().setBaseUrl(DownloadUrlBuilder.buildHostUrl(entity))
                                    .setUrl(DownloadUrlBuilder.getBookFileUrl(entity, bookId))
                                    .fetch();
                        }
                    } else {
                        resp = new HttpUtils.RequestBuilder<>().setBaseUrl(DownloadUrlBuilder.buildHostUrl(entity))
                                .setUrl(DownloadUrlBuilder.getBookFileUrl(entity, bookId))
                                .fetch();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (TextUtils.isEmpty(resp)) {
                    continue;
                }

                try {
                    JSONObject data = new JSONObject(resp);
                    // fileSize is an array of one-entry objects keyed by chapter id, and only the
                    // first key of each is read. For example [{"c1":1024},{"c2":2048}] yields
                    // c1→1024 and c2→2048.
                    JSONArray array = data.optJSONArray("fileSize");
                    if (null != array && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.optJSONObject(i);
                            Iterator<String> keys = object.keys();
                            String key;
                            if (keys.hasNext()) {
                                key = keys.next();
                                sizeList.put(key, object.getLong(key));
                            }
                        }
                        // Stops at the first host with a non-empty array; an empty or missing
                        // array moves on to the next host.
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Chapters with no size entry get 0. The chapters are saved before the book itself is
            // written.
            if (null != chapterBeanList) {
                for (ChapterBean chapter : chapterBeanList) {
                    Long size = sizeList.get(chapter.getId());
                    chapter.setZip_size(size == null ? 0 : size);
                }
                BookDatabase.getInstance().saveChapters(chapterBeanList);
            }

            // The version is the mobile file's path. For book id abc the PDF path is
            // /pub_cloud/51/abc/abc.pdf, used as both download and local path, and the resource
            // zip is /pub_cloud/32/abc/abc.zip.
            String version = catalog.getFileMobie().getPath();
            String bookFileDownloadPath = "/pub_cloud/51/" + bookId + "/" + bookId + ".pdf";
            String resourceFileDownloadPath = "/pub_cloud/32/" + bookId + "/" + bookId + ".zip";
            String local_path = "/pub_cloud/51/" + bookId + "/" + bookId + ".pdf";
            String cover_url = catalog.getPreview();
            long baseSize = catalog.getFileMobie().getSize();
            BookBean bookBean = catalog.getTextbook();
            bookBean.setCover_url(cover_url);
            bookBean.setDownload_path(bookFileDownloadPath);
            bookBean.setLocal_path(local_path);
            // Status 2 is stored with the book here; enqueue then sets STATE_PAUSED unless the
            // stored status equals STATE_FINISHED.
            bookBean.setDownload_status(2);
            bookBean.setTextbook_size_mobile(baseSize);
            bookBean.setResource_size_mobile(bookBean.getRes_size());
            catalog.getFileMobie().getS_modify_time();
            // The modify time must match yyyy-MM-dd HH:mm:ss; it is cut to the day with dots as
            // separators. A parse failure sends the method to the catch after the chapters are
            // already saved.
            SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = full.parse(bookBean.getS_modify_time());
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
            bookBean.setYear(format.format(date));
            BookDatabase.getInstance().upsertBook(bookBean);
            // The request now carries the server id as its name, the zip as its path and the
            // resource size as its downloaded size. DownloadManager keys and queues on these
            // values.
            request.setBaseSize(baseSize);
            request.setName(bookId);
            request.setPath(resourceFileDownloadPath);
            request.setVersion(version);
            request.setDownloadedSize(bookBean.getRes_size());

            // A request that already lists chapters keeps its own list and only gets fresh sizes;
            // otherwise it adopts the fetched chapters. Nothing changes here when the detail has
            // no chapter list.
            if (null != chapterBeanList) {
                if (!EmptyUtil.isEmpty(request.getChapters())) {
                    for (ChapterBean chapter : request.getChapters()) {
                        chapter.setZip_size(sizeList.get(chapter.getId()) == null ? 0 : sizeList.get(chapter.getId()));
                    }
                } else {
                    request.setChapters(chapterBeanList);
                }
            }

            // The user record and enqueue come last, so a failure before them leaves nothing
            // queued.
            BookDatabase.getInstance().upsertBookRecord(SessionManager.getInstance().getUserId(), bookId);
            DownloadManager.getInstance().enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
            // The status update uses the request's current name, which is already the server id if
            // the failure came after setName.
            BookDatabase.getInstance().updateBookDownloadStatus(0, request.getName());
            return 0;
        }
        return 2;
    }

    /**
     * The book fetch used in offline mode. It makes no permission call, so it returns only 0 or 2.
     * Otherwise it follows fetchBookInfo, with a narrower choice of client and with chapters
     * marked by status.
     */
    protected Integer fetchBookInfoAlt() {
        try {
            ApiEndpoint bookDetail = ApiEndpoint.BookDetail;
            bookDetail.addParam("id", request.getName());
            String response = new HttpUtils.RequestBuilder<>().setRequestBuilder(ApiRequestBuilder.getInstance())
                    .setEndpoint(bookDetail)
                    .setRequestType(1)
                    .setCacheMode(0).fetch();
            Gson gson = new Gson();
            JsonTotalBean catalog = gson.fromJson(response, JsonTotalBean.class);
            String bookId = catalog.getTextbook().getId();
            List<ChapterBean> chapterBeanList = catalog.getChapterList();
            List<DeviceEntity> hostList = SessionManager.getInstance().getDeviceList(HostType.BookHost);
            // Stays empty until some host returns a non-empty fileSize array. If none does, every
            // chapter gets size 0.
            Map<String, Long> sizeList = new HashMap<>();
            for (DeviceEntity entity : hostList) {
                String resp = null;
                try {
                    // Type 5 hosts and private type 2 hosts go through HttpHelper.getText; every
                    // other host, including type 6, uses HttpUtils with the host's base URL.
                    if (entity.getService_type() == 5 || (entity.getService_type() == 2 && !entity.isPublic())) {
                        resp = HttpHelper.getText(DownloadUrlBuilder.getBookFileUrl(entity, bookId));
                    } else {
                        resp = new HttpUtils.RequestBuilder<>().setBaseUrl(DownloadUrlBuilder.buildHostUrl(entity))
                                .setUrl(DownloadUrlBuilder.getBookFileUrl(entity, bookId))
                                .fetch();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (EmptyUtil.isEmpty(resp)) continue;
                try {
                    JSONObject data = new JSONObject(resp);
                    JSONArray array = data.optJSONArray("fileSize");
                    if (null != array && array.length() > 0) {
                        sizeList = new HashMap<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.optJSONObject(i);
                            Iterator<String> keys = object.keys();
                            String key;
                            if (keys.hasNext()) {
                                key = keys.next();
                                sizeList.put(key, object.getLong(key));
                            }
                        }
                        break;
                    }
                } catch (JSONException e) {
                    // A malformed body only prints a marker, and the loop tries the next host.
                    System.out.println("--");
                }
            }

            if (null != chapterBeanList) {
                for (ChapterBean chapter : chapterBeanList) {
                    Long size = sizeList.get(chapter.getId());
                    chapter.setZip_size(size == null ? 0 : size);
                    // A chapter with no reported size gets download status 1, the same value
                    // fetchPeriodicalInfo gives every chapter after the first.
                    if(chapter.getZip_size() == 0){
                        chapter.setDownload_status(1);
                    }
                }
                try {

                    // A save failure is swallowed here, so the method still goes on to write the
                    // book and enqueue the request.
                    BookDatabase.getInstance().saveChapters(chapterBeanList);
                } catch (Exception e) {
                    System.out.println("---");
                }

            }

            // From here the steps match fetchBookInfo: the same /pub_cloud/51 and /pub_cloud/32
            // paths, the date reformat, the request rewrite and enqueue.
            String version = catalog.getFileMobie().getPath();
            String bookFileDownloadPath = "/pub_cloud/51/" + bookId + "/" + bookId + ".pdf";
            String resourceFileDownloadPath = "/pub_cloud/32/" + bookId + "/" + bookId + ".zip";
            String local_path = "/pub_cloud/51/" + bookId + "/" + bookId + ".pdf";
            String cover_url = catalog.getPreview();
            long baseSize = catalog.getFileMobie().getSize();
            BookBean bookBean = catalog.getTextbook();
            bookBean.setCover_url(cover_url);
            bookBean.setDownload_path(bookFileDownloadPath);
            bookBean.setLocal_path(local_path);
            bookBean.setDownload_status(2);
            bookBean.setTextbook_size_mobile(baseSize);
            bookBean.setResource_size_mobile(bookBean.getRes_size());
            catalog.getFileMobie().getS_modify_time();
            SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = full.parse(bookBean.getS_modify_time());
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
            bookBean.setYear(format.format(date));
            BookDatabase.getInstance().upsertBook(bookBean);
            request.setBaseSize(baseSize);
            request.setName(bookId);
            request.setPath(resourceFileDownloadPath);
            request.setVersion(version);
            request.setDownloadedSize(bookBean.getRes_size());

            if (null != chapterBeanList) {
                if (!EmptyUtil.isEmpty(request.getChapters())) {
                    for (ChapterBean chapter : request.getChapters()) {
                        chapter.setZip_size(sizeList.get(chapter.getId()) == null ? 0 : sizeList.get(chapter.getId()));
                    }
                } else {
                    request.setChapters(chapterBeanList);
                }
            }

            BookDatabase.getInstance().upsertBookRecord(SessionManager.getInstance().getUserId(), bookId);
            DownloadManager.getInstance().enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
            BookDatabase.getInstance().updateBookDownloadStatus(0, request.getName());
            return 0;
        }
        return 2;
    }

    /**
     * Makes three calls through BookEngine and HttpHelper.getBody: one each for the periodical
     * detail, its chapter list and a version list. It returns only 0 or 2.
     */
    protected Integer fetchPeriodicalInfo() {
        try {
            Gson gson = new Gson();
            String response1 = HttpHelper.getBody(BookEngine.requestDataById(request.getName()));
            CenterPeriodicalBean catalog1 = gson.fromJson(response1, CenterPeriodicalBean.class);
            String response2 = HttpHelper.getBody(BookEngine.requestDataByKey(request.getName()));
            Type type = new TypeToken<List<QiKanChapterBean>>() {}.getType();
            List<QiKanChapterBean> chapterBeanList1 = gson.fromJson(response2, type);
            Type type1 = new TypeToken<List<ChapterBean>>() {}.getType();
            // The same body is parsed a second time into ChapterBean. Converted entries then
            // replace the parsed ones, so after the loop every chapter appears once, as converted.
            List<ChapterBean> chapterBeanList = gson.fromJson(response2, type1);
            // bookId comes from getId and drives the paths, the version match and the user record,
            // while the stored book and the request name use getPeriodicalID.
            String bookId = catalog1.getId();
            if (null != chapterBeanList1) {
                chapterBeanList.clear();
                for (int i = 0; i < chapterBeanList1.size(); i++) {
                    ChapterBean chapterBean = new ChapterBean();
                    // Each QiKanChapterBean becomes a ChapterBean with its res_size as the zip
                    // size. The first chapter gets download status 0 and every later one gets 1.
                    chapterBean.setZip_size(chapterBeanList1.get(i).getRes_size());
                    chapterBean.setId(chapterBeanList1.get(i).getId());
                    chapterBean.setTb_id(chapterBeanList1.get(i).getTb_id());
                    chapterBean.setName(chapterBeanList1.get(i).getName());
                    chapterBean.setIndex_s(chapterBeanList1.get(i).getIndex_s());
                    chapterBean.setIndex_e(chapterBeanList1.get(i).getIndex_e());
                    if (i == 0) {
                        chapterBean.setDownload_status(0);
                    } else {
                        chapterBean.setDownload_status(1);
                    }
                    chapterBeanList.add(chapterBean);
                }
                BookDatabase.getInstance().saveChapters(chapterBeanList);
            }
            // Periodicals live under /pub_cloud/100. For id p1 the PDF is
            // /pub_cloud/100/51/p1/p1.pdf and the zip is /pub_cloud/100/21/p1/p1.zip.
            String bookFileDownloadPath = "/pub_cloud/100/51/" + bookId + "/" + bookId + ".pdf";
            String resourceFileDownloadPath = "/pub_cloud/100/21/" + bookId + "/" + bookId + ".zip";
            String local_path = "/pub_cloud/100/51/" + bookId + "/" + bookId + ".pdf";
            long baseSize = catalog1.getBook_size();
            BookBean bookBean = new BookBean();
            String response = HttpHelper.getBody(BookEngine.requestAltData());
            Type type2 = new TypeToken<List<QiKanVersionBean>>() {}.getType();
            List<QiKanVersionBean> list = gson.fromJson(response, type2);
            // Every entry whose id matches is applied, so the last match sets the versions; with
            // no match, neither version is set here.
            for (QiKanVersionBean versionBean : list) {
                if (versionBean.getId().equals(bookId)) {
                    bookBean.setTb_version(versionBean.getPeriodical_vertion());
                    bookBean.setRes_version(versionBean.getResources_vertion());
                }
            }
            bookBean.setId(catalog1.getPeriodicalID());
            bookBean.setName(catalog1.getName());
            bookBean.setDownload_path(bookFileDownloadPath);
            bookBean.setPublication_time(catalog1.getPer_pub_date());
            bookBean.setLocal_path(local_path);
            bookBean.setDownload_status(2);
            bookBean.setBook_type(BookType.PERIODICAL);
            bookBean.setTextbook_size_mobile(baseSize);
            // The resource size is the downloaded size the request arrived with.
            bookBean.setResource_size_mobile(request.getDownloadedSize());
            // s_creator_name holds the per_amount count as text, and sub_heading holds the
            // per_month value.
            bookBean.setS_creator_name(Integer.toString(catalog1.getPer_amount()));
            bookBean.setSub_heading(catalog1.getPer_month());
            String time = catalog1.getS_modify_time();
            SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = full.parse(time);
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
            bookBean.setYear(format.format(date));
            // These three fields arrive as strings; a null or non-numeric value throws
            // NumberFormatException, and the method returns 0.
            bookBean.setEx_books(Integer.parseInt(catalog1.getEx_books()));
            bookBean.setEx_booke(Integer.parseInt(catalog1.getEx_booke()));
            bookBean.setEx_pages(Integer.parseInt(catalog1.getEx_pages()));
            bookBean.setS_modifier_name(catalog1.getS_modifier_name());
            BookDatabase.getInstance().upsertBookFull(bookBean);
            request.setBaseSize(bookBean.getTextbook_size_mobile());
            request.setName(bookBean.getId());
            request.setPath(resourceFileDownloadPath);
            // Sets the periodical marker that run checks.
            request.setBookId(4);
            // The request's chapters are replaced only when the converted list has entries.
            if (!EmptyUtil.isEmpty(chapterBeanList)) {
                request.setChapters(chapterBeanList);
            }
            // With a non-zero downloaded size, the first chapter takes all of it and the rest get
            // 0; for example, 5000 over three chapters gives 5000, 0, 0. With zero, the converted
            // sizes taken from res_size stay.
            if (request.getDownloadedSize() != 0) {
                if (!EmptyUtil.isEmpty(request.getChapters())) {
                    for (int i = 0; i < request.getChapters().size(); i++) {
                        if (i == 0) {
                            request.getChapters().get(i).setZip_size(request.getDownloadedSize());
                        } else {
                            request.getChapters().get(i).setZip_size(0);
                        }
                    }
                } else {
                    request.setChapters(chapterBeanList);
                }

            }

            BookDatabase.getInstance().upsertBookRecord(SessionManager.getInstance().getUserId(), bookId);
            DownloadManager.getInstance().enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
            BookDatabase.getInstance().updateBookDownloadStatus(0, request.getName());
            return 0;
        }
        return 2;
    }


}
