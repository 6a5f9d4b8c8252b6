/*
 * Loads the logged-in user's bookshelf from BookDatabase on a single background pool, keeps books
 * whose type is set and is not 1, narrows them by a filter number and posts the list to the view
 * on the main thread. For filter 1 with a non-empty list it then asks the server which downloaded
 * books have updates. It first sends a JSON tb_list to My_Book_update, and when the reply contains
 * a fixed message text or error code 20012, it sends comma-separated ids to My_Book_update_old
 * instead. Both replies set isUpdate on matching books in bookList, the state shared by the load
 * and both update paths, and call notifyDataChanged when any book gained an update.
 */
package com.dorlavio.szjc.sdk.read.presenter;

import com.google.gson.Gson;
import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.api.ApiEndpoint;
import com.dorlavio.szjc.sdk.api.ApiRequestBuilder;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.bean.CheckBook;
import com.dorlavio.szjc.sdk.bean.UpdateBean;
import com.dorlavio.szjc.sdk.bean.UpdateBookTotalBean;
import com.dorlavio.szjc.sdk.download.DownloadConstants;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.netutil.http.HttpUtils;
import com.velvalix.frame.netutil.http.callback.ResponseCallback;
import com.velvalix.frame.netutil.http.network.NetworkUtils2;
import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.json.GsonHelper;
import com.velvalix.frame.thread.ThreadHelper;
import com.velvalix.frame.thread.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *本地教材管理
 */


public class BookShelfPresenter implements PageContract.PageView {

    /**
     * Replaced by a new list on each load; the view receives this same reference through onData,
     * and the update methods change its books' isUpdate in place.
     */
    List<BookBean> bookList;


    PageContract.PageListView view;

    public BookShelfPresenter(PageContract.PageListView view) {
        this.view = view;
    }

    @Override
    public void onComplete() {

    }

    /**
     * When logged out nothing happens, not even the empty view.
     */
    @Override
    public void loadBookShelf(int pageSize) {
        if (!SessionManager.getInstance().isLoggedIn()) { // 未登录
            return;
        }
        loadBookShelfByStatus(pageSize);
    }

    /**
     * The argument is a filter despite its name: 2 keeps finished downloads, 1 keeps finished,
     * paused and pending ones, and any other value keeps all books.
     */
    @Override
    public void loadBookShelfByStatus(int pageSize) {

        ThreadPoolManager.getSinglePool().execute(new Runnable() {
            @Override
            public void run() {

                List<BookBean> books = BookDatabase.getInstance().queryBookshelf(SessionManager.getInstance().getUserId());

                bookList = new ArrayList<>();
                for (int i = 0; i < books.size(); i++) {
                    // Books with a null type or type 1 are dropped.
                    if (!EmptyUtil.isNull(books.get(i).getBook_type()) && books.get(i).getBook_type() != 1)
                        bookList.add(books.get(i));
                }


                Iterator<BookBean> iterator = bookList.iterator();
                if (pageSize == 2) {  // 已完成
                    while (iterator.hasNext()) {
                        BookBean book = iterator.next();
                        if (book.getDownload_status() != DownloadConstants.STATE_FINISHED) { // 除去未完成
                            iterator.remove();
                        }
                    }
                } else if (pageSize == 1) {
                    while (iterator.hasNext()) {
                        BookBean book = iterator.next();
                        if (book.getDownload_status() != DownloadConstants.STATE_FINISHED
                                && book.getDownload_status() != DownloadConstants.STATE_PAUSED
                                && book.getDownload_status() != DownloadConstants.STATE_PENDING) {
                            iterator.remove();
                        }
                    }
                }


                ThreadHelper.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        view.onData(bookList);

                        // onData always runs first. An empty list ends in the empty view; update
                        // checks run only for a non-empty list with filter 1.
                        if (bookList == null || bookList.size() <= 0) {
                            view.showEmptyView();
                            return;
                        }
                        if (pageSize == 1) checkBookUpdates();
                    }
                });

            }
        });


    }

    /**
     * Runs on the main thread from the load callback. It needs a network connection and considers
     * only books with download status 1, filtering a copy so that bookList itself is untouched.
     */
    private void checkBookUpdates() {
        boolean isNetworkConnected = NetworkUtils2.isNetworkConnected(SzjcSdk.getContext());
        if (!isNetworkConnected) { // 没有网络直接返回
            return;
        }

        if (bookList == null || bookList.isEmpty()) {
            return;
        }
        final ArrayList<BookBean> copy = new ArrayList<>();
        copy.addAll(bookList);
        Iterator<BookBean> iterator = copy.iterator();
        while (iterator.hasNext()) {
            BookBean book = iterator.next();
            if (book.getDownload_status() != 1) {
                iterator.remove();
            }
        }
        if (copy.isEmpty()) {
            return;
        }
        List<CheckBook> checkList = new ArrayList<CheckBook>();
        for (BookBean book : copy) {
            if (book.getDownload_status() == 1) {
                CheckBook checkBook = new CheckBook(book.getId(), book.getTb_version(), book.getRes_version(), null);
                checkList.add(checkBook);
            }
        }
        if (checkList.isEmpty()) {
            return;
        }

        // The check list is serialized with GsonHelper into the tb_list parameter before the
        // request is sent.
        ApiEndpoint.My_Book_update.addParam("tb_list", GsonHelper.getInstance().toJson(checkList));
        new HttpUtils.RequestBuilder<UpdateBookTotalBean>()
                .setRequestBuilder(ApiRequestBuilder.getInstance())
                .setApi(ApiEndpoint.My_Book_update)
                .setRequestType(1)
                .setMethod(0)
                .setCallback(new ResponseCallback() {

                    @Override
                    public void Success(String response) {
                        UpdateBookTotalBean result = GsonHelper.getInstance().fromJson(response, UpdateBookTotalBean.class);
                        // The new endpoint counts as usable unless the body contains the fixed
                        // message text checked here or error_code is 20012. Updates are applied
                        // only with opt code "110" and a non-empty tbList, so a null result takes
                        // this branch and changes nothing.
                        if (!response.contains("没有这个接口") && (result == null || result.error_code != 20012)) {
                            if (result != null && "110".equals(result.get_APP_RESULT_OPT_CODE()) && result.getTbList() != null && !result.getTbList().isEmpty())
                                applyTbUpdates(result);

                        } else {
                            // Joins the ids of copy with commas and none after the last element,
                            // so ids A, B and C give "A,B,C"; every book in copy has status 1, so
                            // all are included.
                            StringBuffer stringBuffer = new StringBuffer();
                            for (int i = 0; i < copy.size(); i++) {
                                if (copy.get(i).getDownload_status() == 1) {
                                    if (i < copy.size() - 1)
                                        stringBuffer.append(copy.get(i).getId()).append(",");
                                    else
                                        stringBuffer.append(copy.get(i).getId());
                                }
                            }
                            // The view is put into its loading state before the fallback request
                            // to the old endpoint.
                            view.showLoading(true);
                            checkOldBookUpdates(stringBuffer.toString());
                        }


                    }

                    // A failed request is ignored; no fallback runs and no flags change.
                    @Override
                    public void Error(Object... objects) {
                    }
                })
                .send();
    }

    /**
     * Sends the comma-separated ids as textbookIds, parses the reply with a new Gson instance and
     * applies it only with opt code "110" and a non-null list.
     */
    private void checkOldBookUpdates(String textbookIds) {
        ApiEndpoint.My_Book_update_old.addParam("textbookIds", textbookIds);
        new HttpUtils.RequestBuilder<UpdateBookTotalBean>()
                .setRequestBuilder(ApiRequestBuilder.getInstance())
                .setApi(ApiEndpoint.My_Book_update_old)
                .setRequestType(1)
                .setMethod(0)
                .setCallback(new ResponseCallback() {
                    @Override
                    public void Success(String response) {
                        Gson gson = new Gson();
                        UpdateBookTotalBean result = gson.fromJson(response, UpdateBookTotalBean.class);
                        if (result != null && "110".equals(result.get_APP_RESULT_OPT_CODE()) && result.getList() != null)
                            applyListUpdates(result);
                    }

                    @Override
                    public void Error(Object... objects) {

                    }
                })
                .send();

    }

    /**
     * For each shelf book with a non-empty ex_content_version, finds server entries with the same
     * id and compares the versions as integers. Local "3" against server "5" sets isUpdate true,
     * while server "3" sets it false. A non-numeric version makes parseInt throw
     * NumberFormatException, which is not caught here, and books with no matching entry keep their
     * previous flag.
     */
    public void applyListUpdates(UpdateBookTotalBean result) {
        boolean hasChange = false;
        for (int i = 0; i < bookList.size(); i++) {
            for (int j = 0; j < result.getList().size(); j++) {
                if (!EmptyUtil.isEmpty(bookList.get(i).getEx_content_version()) && bookList.get(i).getId().equals(((UpdateBean) result.getList().get(j)).getId())) {
                    if (Integer.parseInt(((UpdateBean) result.getList().get(j)).getVersion()) > Integer.parseInt(bookList.get(i).getEx_content_version())) {
                        bookList.get(i).isUpdate = true;
                        hasChange = true;
                    } else {
                        bookList.get(i).isUpdate = false;
                    }
                }
            }
        }
        // Only a newly set true flag triggers a refresh; clearing flags alone does not.
        if (hasChange)
            try {
                view.notifyDataChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }

    }

    /**
     * Matches shelf books to server entries by tb_id and copies each entry's renew flag into
     * isUpdate; a null result or bookList returns without change.
     */
    public void applyTbUpdates(UpdateBookTotalBean result) {
        if (result == null)
            return;
        if (bookList == null)
            return;
        boolean hasChange = false;
        for (int i = 0; i < bookList.size(); i++) {
            if (result.getTbList() != null)
                for (int j = 0; j < result.getTbList().size(); j++) {
                    if (bookList.get(i).getId().equals(((UpdateBean) result.getTbList().get(j)).tb_id)) {
                        if (((UpdateBean) result.getTbList().get(j)).renew) {
                            bookList.get(i).isUpdate = true;
                            hasChange = true;
                        } else {
                            bookList.get(i).isUpdate = false;
                        }
                    }
                }
        }
        if (hasChange) {
            try {
                view.notifyDataChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
