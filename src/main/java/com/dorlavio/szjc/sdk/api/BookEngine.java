/*
 * Gives app code its textbook operations on top of BookDatabase, ApiRequestBuilder,
 * DownloadUrlBuilder and SessionManager. Server calls follow one pattern: parameters are put on a
 * shared ApiEndpoint constant, which HttpUtils.RequestBuilder sends through ApiRequestBuilder,
 * either with fetch, which returns the response text to the caller, or with dispatch, which hands
 * it to a ResponseCallback. Both login methods store the user id and user bean in SessionManager
 * and then start a DataLoadThread; shelf queries, download records and default-mode parameters
 * read that user id afterwards. Methods marked synchronized lock on the class, so those run one at
 * a time.
 */
package com.dorlavio.szjc.sdk.api;

import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.dorlavio.szjc.sdk.DownloadCallback;
import com.dorlavio.szjc.sdk.SdkException;
import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.bean.ChapterBean;
import com.dorlavio.szjc.sdk.bean.PepBean;
import com.dorlavio.szjc.sdk.download.BookDownloadInfo;
import com.dorlavio.szjc.sdk.download.BookDownloadTask;
import com.dorlavio.szjc.sdk.download.DownloadManager;
import com.dorlavio.szjc.sdk.download.DownloadManager2;
import com.dorlavio.szjc.sdk.download.DownloadUrlBuilder;
import com.dorlavio.szjc.sdk.sync.DataLoadThread;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.json.GsonHelper;
import com.velvalix.frame.utils.log.Logger;
import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.netutil.http.HttpUtils;
import com.velvalix.frame.netutil.http.callback.ResponseCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 数字教材引擎主类
 * <p>
 * 书籍列表、登录、书籍下载。
 * 登录支持阻塞等待和回调两种模式。
 * </p>
 */
public class BookEngine {

    // 根据类型查询本地书籍，type 为 -1 时返回全部
    public static synchronized List<BookBean> getBooksByType(int type) throws SdkException {
        // Reads the current user's shelf; type -1 copies everything, and any other value keeps
        // books whose book_type equals it, so types [1, 2, 1] with type 1 give the first and third
        // books in shelf order.
        String userId = SessionManager.getInstance().getUserId();
        List<BookBean> bean = BookDatabase.getInstance().queryBookshelf(userId);
        List<BookBean> resultBean = new ArrayList<>();
        if (type == -1) {
            resultBean.addAll(bean);
        } else {
            for (int i = 0; i < bean.size(); i++) {
                BookBean myBookDbBean = bean.get(i);
                if (myBookDbBean.getBook_type() == type) {
                    resultBean.add(bean.get(i));
                }
            }
        }
        return resultBean;
    }

    /**
     * 同步查询书籍列表
     */
    public static synchronized String queryBookList(String segment_type_id,
                                                    String course_type_id,
                                                    String grade_type_id,
                                                    String categoryId,
                                                    int pageno,
                                                    int pagesize,
                                                    int param_detail) throws SdkException {
        String response = "";
        ApiEndpoint endpoint = ApiEndpoint.GetBookListStr;
        // The constant keeps values from earlier calls, so they are cleared first; otherwise a
        // filter such as nj from a previous query would still be sent when grade_type_id is now
        // empty.
        endpoint.clearParams();
        // A segment value of "1" is left out just like an empty one.
        if (!TextUtils.isEmpty(segment_type_id) && !"1".equals(segment_type_id)) {
            endpoint.putParam("rkxd", segment_type_id);
        }
        if (!TextUtils.isEmpty(course_type_id)) {
            endpoint.putParam("zxxkc", course_type_id);
        }
        if (!TextUtils.isEmpty(grade_type_id)) {
            endpoint.putParam("nj", grade_type_id);
        }
        if (!TextUtils.isEmpty(categoryId)) {
            endpoint.putParam("publisher", categoryId);
        }
        // Paging values are always sent as decimal strings, while detail is sent only when above
        // zero.
        endpoint.putParam("pageno", pageno + "");
        endpoint.putParam("pagesize", pagesize + "");
        if (param_detail > 0) {
            endpoint.putParam("detail", param_detail + "");
        }

        // fetch returns the response text to this thread, so the call waits for the request to
        // finish.
        response = new HttpUtils.RequestBuilder<>()
                .setRequestSpec(endpoint)
                .setDataSource(ApiRequestBuilder.getInstance())
                .setCacheMode(0)
                .setRequestType(0)
                .fetch();
        return response;
    }

    /**
     * 查询用户下载过的教材列表
     */
    public static synchronized String getUserBookList() throws SdkException {
        String response = "";
        ApiEndpoint endpoint = ApiEndpoint.UserBookList;
        // Params are not cleared here, so values put on this constant by earlier calls are sent
        // along with the token.
        endpoint.putParam("access_token", SessionManager.getInstance().getAccessToken());
        response = new HttpUtils.RequestBuilder<>()
                .setRequestSpec(endpoint)
                .setDataSource(ApiRequestBuilder.getInstance())
                .setCacheMode(0)
                .setRequestType(0)
                .fetch();
        return response;
    }

    // 请求默认数据
    public static synchronized String requestDefaultData() throws SdkException {
        // No request is made here: the method returns a signed URL built from the book host and
        // the periodical list path.
        String temp = DownloadUrlBuilder.getPeriodicalListUrl();
        return DownloadUrlBuilder.buildSignedFileUrl(DownloadUrlBuilder.getBookHost(), temp, false);
    }

    // 根据教材 ID 请求书籍数据
    public static synchronized String requestDataById(String textbook_id) throws SdkException {
        // As with requestDefaultData, the result is a signed URL for the book's JSON file, not its
        // content.
        String temp = DownloadUrlBuilder.getBookJsonUrl(textbook_id);
        String book_json_url = DownloadUrlBuilder.buildSignedFileUrl(DownloadUrlBuilder.getBookHost(), temp, false);
        return book_json_url;
    }

    // 根据文件标识请求章节 JSON 数据
    public static synchronized String requestDataByKey(String file_key) throws SdkException {
        // Same pattern, for the chapters JSON named by file_key.
        String temp = DownloadUrlBuilder.getChaptersJsonUrl(file_key);
        String chapters_json_url = DownloadUrlBuilder.buildSignedFileUrl(DownloadUrlBuilder.getBookHost(), temp, false);
        return chapters_json_url;
    }

    // 请求版本信息
    public static synchronized String requestAltData() throws SdkException {
        // Same pattern, for the periodical version file.
        String temp = DownloadUrlBuilder.getPeriodicalVersionUrl();
        String book_version_url = DownloadUrlBuilder.buildSignedFileUrl(DownloadUrlBuilder.getBookHost(), temp, false);
        return book_version_url;
    }

    // 判断书籍已标记为下载完成且 PDF 文件存在
    public static boolean isBookFileReady(BookBean myBookDbBean, String id) {
        // The PDF is expected at <bookDir>/<id>/<id>.pdf, so id "42" gives "<bookDir>/42/42.pdf";
        // a null record or a download_status other than 1 returns false without checking whether
        // the file exists.
        String bookPath = SessionManager.getInstance().getBookDir() + "/" + id;
        File requireFile = new File(bookPath, id + ".pdf");
        return myBookDbBean != null
                && myBookDbBean.getDownload_status() == 1
                && requireFile.exists();
    }

    /**
     * 同步判断书籍是否已下载
     */
    public static boolean isBookDownloaded(String bookId) {
        // getBook may return null for an unknown id, which isBookFileReady treats as not
        // downloaded.
        BookBean book = BookDatabase.getInstance().getBook(bookId);
        return isBookFileReady(book, bookId);
    }

    /**
     * 校验用户权限并创建下载任务
     */
    public static void checkBookAndDownload(final String textbookId, final List<ChapterBean> selectedChapters) {
        ApiEndpoint endpoint = ApiEndpoint.checkBook;
        // checkBook's params are not cleared, so only textbookId is replaced between calls.
        endpoint.putParam("textbookId", textbookId);

        HttpUtils.RequestBuilder rb = new HttpUtils.RequestBuilder<>();
        // dispatch sends the request and returns at once; the permission check and task creation
        // run later in Success.
        rb.setDataSource(ApiRequestBuilder.getInstance())
                .setRequestSpec(endpoint)
                .setRequestType(1)
                .setCacheMode(0)
                .setCallback(new ResponseCallback() {
                    @Override
                    public void Success(String resultStr) {
                        // An empty response ends here without a toast or a task.
                        if (TextUtils.isEmpty(resultStr)) return;
                        try {
                            JSONObject jsonObject = NBSJSONObjectInstrumentation.init(resultStr);
                            // Both a result code of 110 and a returnFlag of 1 are needed; each
                            // failure shows its own toast and throws, and the catch below then
                            // adds the task-creation toast.
                            if (jsonObject.optInt("_APP_RESULT_OPT_CODE") != 110) {
                                // Toast 提示：获取认证失败
                                Toast.makeText(SzjcSdk.getContext(), "获取认证失败", Toast.LENGTH_SHORT).show();
                                throw new RuntimeException("request error");
                            }
                            int returnFlag = jsonObject.optInt("returnFlag");
                            if (returnFlag != 1) {
                                Toast.makeText(SzjcSdk.getContext(), "无权限下载", Toast.LENGTH_SHORT).show();
                                throw new RuntimeException("no p");
                            }
                            // 写入数据库记录
                            BookDatabase.getInstance().upsertBookRecord(SessionManager.getInstance().getUserId(), textbookId);
                            BookBean bookDbRecord = BookDatabase.getInstance().getBook(textbookId);
                            if (bookDbRecord == null || EmptyUtil.isEmpty(bookDbRecord.getDownload_path())) {
                                // 首次下载：创建新任务
                                BookDownloadInfo downloadInfo = new BookDownloadInfo();
                                downloadInfo.setName(textbookId);
                                downloadInfo.setBookId(1);
                                downloadInfo.setChapters(selectedChapters);
                                downloadInfo.setBookId(2);

                                // A first download is registered with DownloadManager2 under the
                                // textbook id, while the else branch queues on DownloadManager
                                // instead.
                                DownloadManager2 manager = DownloadManager2.getInstance();
                                manager.addTask(textbookId, new BookDownloadTask(SzjcSdk.getContext(), downloadInfo));

                            } else {
                                // 已下载过，追加章节下载
                                BookDownloadInfo downloadInfo = new BookDownloadInfo();
                                // Sizes, name and path come from the stored record, so the queued
                                // info reflects what the database already holds for this book.
                                downloadInfo.setDownloadedSize(bookDbRecord.getResource_size_mobile());
                                downloadInfo.setBaseSize(bookDbRecord.getTextbook_size_mobile());
                                downloadInfo.setName(bookDbRecord.getId());
                                downloadInfo.setPath(bookDbRecord.getDownload_path());

                                // setBookId(2) needs both a non-null chapter list and at least one
                                // unfinished chapter in the database; otherwise the value is 1.
                                boolean hasNewChapter = BookDatabase.getInstance().countUnfinishedChapters(bookDbRecord.getId()) > 0;
                                if (selectedChapters != null && hasNewChapter) {
                                    downloadInfo.setBookId(2);
                                } else {
                                    downloadInfo.setBookId(1);
                                }
                                // A null or empty list leaves the info's chapters unset rather
                                // than set to an empty list.
                                if (!EmptyUtil.isEmpty(selectedChapters)) {
                                    downloadInfo.setChapters(selectedChapters);
                                }
                                DownloadManager.getInstance().enqueue(downloadInfo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(SzjcSdk.getContext(), "创建下载任务失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void Error(Object... error) {
                        // 请求失败
                    }
                })
                .dispatch();
    }

    // 计算选定章节的下载数据总大小
    public static Long getDownloadSize(String bookId, List<ChapterBean> selectedChapters) {
        // Returns 0 when the book has no record or no download path, even if chapters are
        // selected; otherwise it sums each chapter's zip size, so sizes 10, 20 and 5 give 35, and
        // a null or empty list gives 0.
        BookBean myBookDbBean = BookDatabase.getInstance().getBook(bookId);
        Long selectedFilesSize = 0L;
        if (myBookDbBean == null || EmptyUtil.isEmpty(myBookDbBean.getDownload_path())) {
            Logger.log("BookEngine", "getDownloadSZJCSize() but myBookDbBean is empty");
            return selectedFilesSize;
        }
        if (selectedChapters != null && selectedChapters.size() > 0) {
            for (int i = 0; i < selectedChapters.size(); i++) {
                ChapterBean curChapterDbRecord = selectedChapters.get(i);
                selectedFilesSize += curChapterDbRecord.getZip_size();
            }
        }
        return selectedFilesSize;
    }

    // 下载书籍（直接调用）
    public static void downloadBook(String textbookId, List<ChapterBean> selectedChapters) {
        // Same task creation as the success path of checkBookAndDownload, but without the
        // permission request and on the caller's thread.
        BookDatabase.getInstance().upsertBookRecord(SessionManager.getInstance().getUserId(), textbookId);
        BookBean bookDbRecord = BookDatabase.getInstance().getBook(textbookId);
        if (bookDbRecord == null || EmptyUtil.isEmpty(bookDbRecord.getDownload_path())) {
            // 首次下载：创建新任务
            BookDownloadInfo downloadInfo = new BookDownloadInfo();
            downloadInfo.setName(textbookId);
            downloadInfo.setBookId(1);
            downloadInfo.setChapters(selectedChapters);
            downloadInfo.setBookId(2);

            DownloadManager2 manager = DownloadManager2.getInstance();
            manager.addTask(textbookId, new BookDownloadTask(SzjcSdk.getContext(), downloadInfo));

        } else {
            // 已下载过，追加章节下载
            BookDownloadInfo downloadInfo = new BookDownloadInfo();
            downloadInfo.setDownloadedSize(bookDbRecord.getResource_size_mobile());
            downloadInfo.setBaseSize(bookDbRecord.getTextbook_size_mobile());
            downloadInfo.setName(bookDbRecord.getId());
            downloadInfo.setPath(bookDbRecord.getDownload_path());

            boolean hasNewChapter = BookDatabase.getInstance().countUnfinishedChapters(bookDbRecord.getId()) > 0;
            if (selectedChapters != null && hasNewChapter) {
                downloadInfo.setBookId(2);
            } else {
                downloadInfo.setBookId(1);
            }
            if (!EmptyUtil.isEmpty(selectedChapters)) {
                downloadInfo.setChapters(selectedChapters);
            }
            DownloadManager.getInstance().enqueue(downloadInfo);
        }
    }

    // 用户 ticket 登录（异步回调）
    public static void loginWithTicket(String ticket, String agentVersion, String user_id, String client_id, DownloadCallback callback) {
        ApiEndpoint endpoint = ApiEndpoint.Login;
        // Login's params are not cleared between calls, and agentVersion travels under the key
        // "code"; in default mode buildDefaultParams strips the token and signature from Login, so
        // the caller's values are sent without them.
        endpoint.putParam("ticket", ticket);
        endpoint.putParam("code", agentVersion);
        endpoint.putParam("user_id", user_id);
        endpoint.putParam("client_id", client_id);

        HttpUtils.RequestBuilder rb = new HttpUtils.RequestBuilder<>();
        rb.setDataSource(ApiRequestBuilder.getInstance())
                .setRequestType(1)
                .setCacheMode(0)
                .setRequestSpec(endpoint)
                .setCallback(new ResponseCallback() {
                    @Override
                    public void Success(String result) {
                        // Success needs a parsed PepBean with a non-null data map; the user id
                        // stored is the one passed in, not one from the response.
                        PepBean baseBean = GsonHelper.getInstance().fromJson(result, PepBean.class);
                        if (baseBean != null && baseBean.getDataMap() != null) {
                            SessionManager.getInstance().setUserId(user_id);
                            SessionManager.getInstance().setUserBean(baseBean.getDataMap());
                            // The callback hears of success before DataLoadThread starts.
                            if (callback != null) {
                                callback.onSuccess();
                            }
                            startBackgroundTask();
                        } else {
                            if (callback != null)
                                callback.onFailure("get Userinfo Error please give right info ");
                        }
                    }

                    @Override
                    public void Error(Object... error) {
                        // With a null callback, failures are not reported anywhere.
                        if (callback != null)
                            callback.onFailure("loginError cause:" + (error == null ? "" : error.toString()));
                    }
                })
                .dispatch();
    }

    // 登录成功后启动后台数据同步线程
    public static void startBackgroundTask() {
        // Each call creates and starts a new thread, so every successful login starts another sync
        // thread.
        Thread thread = new DataLoadThread();
        thread.start();
    }

    /**
     * 同步阻塞登录（需在子线程调用）
     *
     * @param ticket   票据
     * @param code     授权码
     * @param user_id  用户ID
     * @param ClientId 客户端ID
     * @return true 表示登录成功，false 表示失败或出错
     */
    public static boolean loginBlocking(String ticket, String code, String user_id, String ClientId) {
        ApiEndpoint endpoint = ApiEndpoint.Login;
        endpoint.putParam("ticket", ticket);
        endpoint.putParam("user_id", user_id);
        endpoint.putParam("client_id", ClientId);
        endpoint.putParam("code", code);

        // fetch returns the response text on this thread.
        String response = new HttpUtils.RequestBuilder<>()
                .setDataSource(ApiRequestBuilder.getInstance())
                .setRequestType(1)
                .setCacheMode(0)
                .setRequestSpec(endpoint)
                .fetch();

        // An empty response, a parse result without a data map, or a JsonSyntaxException all give
        // false; other exceptions are not caught here.
        if (TextUtils.isEmpty(response)) return false;
        try {
            PepBean baseBean = GsonHelper.getInstance().fromJson(response, PepBean.class);
            if (baseBean != null && baseBean.getDataMap() != null) {
                SessionManager.getInstance().setUserId(user_id);
                SessionManager.getInstance().setUserBean(baseBean.getDataMap());
                // As in loginWithTicket, session state is written before the background sync
                // starts.
                startBackgroundTask();
                return true;
            } else {
                return false;
            }
        } catch (JsonSyntaxException e) {
            return false;
        }
    }
}
