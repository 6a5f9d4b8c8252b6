/*
 * Builds the signed-in user's bookshelf list of book_type 1 entries on a pool thread and hands it
 * to the view through ThreadHelper. In mode 1 it then checks downloaded books for newer versions.
 * That check runs two things side by side. A pool task fetches a version list and feeds
 * applyVersionUpdates. A My_Book_update request carries each book's versions and feeds
 * applyUpdateBeans, or falls back to requestLegacyUpdate. Both apply methods set isUpdate on
 * entries of the shared books field, which every filterBookPage run replaces, so their results
 * land on whichever list is current when they run.
 */
package com.dorlavio.szjc.sdk.read.presenter;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.dorlavio.szjc.sdk.SdkException;
import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.api.ApiEndpoint;
import com.dorlavio.szjc.sdk.api.ApiRequestBuilder;
import com.dorlavio.szjc.sdk.api.BookEngine;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.bean.CheckBook;
import com.dorlavio.szjc.sdk.bean.QiKanVersionBean;
import com.dorlavio.szjc.sdk.bean.UpdateBean;
import com.dorlavio.szjc.sdk.bean.UpdateBookTotalBean;
import com.dorlavio.szjc.sdk.download.DownloadConstants;
import com.dorlavio.szjc.sdk.download.HttpHelper;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.netutil.http.HttpUtils;
import com.velvalix.frame.netutil.http.callback.ResponseCallback;
import com.velvalix.frame.netutil.http.network.NetworkUtils2;
import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.json.GsonHelper;
import com.velvalix.frame.utils.log.Logger;
import com.velvalix.frame.thread.ThreadHelper;
import com.velvalix.frame.thread.ThreadPoolManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BookUpdatePresenter implements BookListContract.BookPageView {
    /**
     * Shared result list: written by the background task in filterBookPage and read by the posted
     * callbacks and both apply methods. It is null until the first filter run assigns it.
     */
    List<BookBean> books;
    BookListContract.BookListView view;

    public BookUpdatePresenter(BookListContract.BookListView bookListView) {
        this.view = bookListView;
    }

    @Override
    public void loadBookPage(int mode) {
        // filterBookPage does not check login itself, so only this entry point skips work for a
        // user who is not logged in.
        if (!SessionManager.getInstance().isLoggedIn()) {
            return;
        }
        filterBookPage(mode);
    }

    @Override
    public void filterBookPage(final int mode) {
        // The database query and filtering run on the pool. The view only receives the result
        // after it is posted through ThreadHelper.
        ThreadPoolManager.getSinglePool().execute(new Runnable() {
            public void run() {
                List<BookBean> queryBookshelf = BookDatabase.getInstance().queryBookshelf(SessionManager.getInstance().getUserId());
                // A fresh list on each run, holding only book_type 1 entries. For example, a shelf
                // of types 1, 2, 1 yields two items.
                BookUpdatePresenter.this.books = new ArrayList();
                for (int i = 0; i < queryBookshelf.size(); i++) {
                    if (queryBookshelf.get(i).getBook_type() == 1) {
                        BookUpdatePresenter.this.books.add(queryBookshelf.get(i));
                    }
                }
                Iterator<BookBean> it = BookUpdatePresenter.this.books.iterator();
                // Mode 2 keeps only books whose download status equals STATE_FINISHED. Mode 1 and
                // any other mode keep every type-1 book.
                if (mode == 2) {
                    while (it.hasNext()) {
                        if (it.next().getDownload_status() != DownloadConstants.STATE_FINISHED) {
                            it.remove();
                        }
                    }
                } else if (mode == 1) {
                    while (it.hasNext()) {
                        BookBean next = it.next();
                    }
                }
                ThreadHelper.getInstance().post(new Runnable() {
                    public void run() {
                        BookUpdatePresenter.this.view.onData(BookUpdatePresenter.this.books);
                        // Only mode 1 with a non-empty list starts the update check. Every other
                        // case with a non-empty list only shows it; an empty list ends in
                        // showEmptyView after onData.
                        if (BookUpdatePresenter.this.books == null || BookUpdatePresenter.this.books.size() <= 0) {
                            BookUpdatePresenter.this.view.showEmptyView();
                        } else if (mode == 1) {
                            BookUpdatePresenter.this.checkBookUpdates();
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns without any request when the network is down or books is null or empty. Otherwise it
     * copies books and keeps those with download status 1. From them it builds one CheckBook per
     * book carrying id, tb_version and res_version, then starts both the version-list task and the
     * My_Book_update request.
     */
    private void checkBookUpdates() {
        if (!NetworkUtils2.isNetworkAvailable(SzjcSdk.getContext())) {
            return;
        }
        List<BookBean> list = this.books;
        if (list != null && !list.isEmpty()) {
            // Filtering a copy leaves the shared books list, and what the view already shows,
            // untouched.
            final ArrayList downloadedBooks = new ArrayList();
            downloadedBooks.addAll(this.books);
            Iterator it = downloadedBooks.iterator();
            while (it.hasNext()) {
                if (((BookBean) it.next()).getDownload_status() != 1) {
                    it.remove();
                }
            }
            if (!downloadedBooks.isEmpty()) {
                final List<CheckBook> checkBooks = new ArrayList<>();
                Iterator it2 = downloadedBooks.iterator();
                while (it2.hasNext()) {
                    BookBean bookBean = (BookBean) it2.next();
                    if (bookBean.getDownload_status() == 1) {
                        checkBooks.add(new CheckBook(bookBean.getId(), bookBean.getTb_version(), bookBean.getRes_version(), null));
                    }
                }
                if (!checkBooks.isEmpty()) {
                    // Runs independently of the request started below, so applyVersionUpdates is
                    // reached whatever My_Book_update returns.
                    ThreadPoolManager.getFivePool().execute(new Runnable() {
                        public void run() {
                            try {
                                String requestAltData = BookEngine.requestAltData();
                                String body = HttpHelper.getBody(requestAltData);
                                if (checkBooks != null) {
                                    Logger.d("QiKanBookPresent", "bookVersionStringUrl : " + requestAltData);
                                    Logger.d("QiKanBookPresent", "listStr : " + body);
                                    // gson is always a Gson here, so parsing goes through
                                    // NBSGsonInstrumentation.fromJson.
                                    Gson gson = new Gson();
                                    Type type = new com.google.gson.reflect.TypeToken<List<QiKanVersionBean>>() {
                                    }.getType();
                                    // If any step throws SdkException or the body is not valid
                                    // JSON, the catches below only log it and nothing is posted.
                                    final List list = NBSGsonInstrumentation.fromJson(gson, body, type);
                                    ThreadHelper.getInstance().post(new Runnable() {
                                        public void run() {
                                            BookUpdatePresenter.this.applyVersionUpdates(list);
                                        }
                                    });
                                }
                            } catch (SdkException e) {
                                e.printStackTrace();
                                Logger.e("QiKanBookPresent", e.getMessage());
                            } catch (com.google.gson.JsonSyntaxException e) {
                                e.printStackTrace();
                                Logger.e("QiKanBookPresent", e.getMessage());
                            }
                        }
                    });
                    ApiEndpoint apiEndpoint = ApiEndpoint.My_Book_update;
                    // tb_list carries the CheckBook entries built above as a JSON array.
                    apiEndpoint.put("tb_list", GsonHelper.getInstance().toJson(checkBooks));
                    new HttpUtils.RequestBuilder<>().setDataSource(ApiRequestBuilder.getInstance()).setEndpoint(apiEndpoint).setRequestType(1).setCacheMode(0).setCallback(new ResponseCallback() {
                        // A failed request changes no isUpdate flag and shows nothing.
                        @Override
                        public void Error(Object... args) {
                        }

                        @Override
                        public void Success(String response) {
                            UpdateBookTotalBean updateBookTotalBean = GsonHelper.getInstance().fromJson(response, UpdateBookTotalBean.class);
                            // The fallback is taken when the raw text contains the marker string
                            // or the parsed error_code is 20012. A null parse without the marker
                            // goes to the first branch and does nothing.
                            if (!response.contains("没有这个接口") && (updateBookTotalBean == null || updateBookTotalBean.error_code != 20012)) {
                                // Flags are applied only when the result code is "110" and tbList
                                // has at least one entry.
                                if (updateBookTotalBean != null && "110".equals(updateBookTotalBean.get_APP_RESULT_OPT_CODE()) && updateBookTotalBean.getTbList() != null && !updateBookTotalBean.getTbList().isEmpty()) {
                                    BookUpdatePresenter.this.applyUpdateBeans(updateBookTotalBean);
                                }
                            } else {
                                // The server lacks this interface: fall back to the old check by textbook ids
                                StringBuffer stringBuffer = new StringBuffer();
                                // Joins ids with commas, skipping the comma only at the last
                                // index. For example, ids A, B, C give "A,B,C"; every entry here
                                // has status 1, so no trailing comma appears.
                                for (int i = 0; i < downloadedBooks.size(); i++) {
                                    if (((BookBean) downloadedBooks.get(i)).getDownload_status() == 1) {
                                        if (i < downloadedBooks.size() - 1) {
                                            stringBuffer.append(((BookBean) downloadedBooks.get(i)).getId());
                                            stringBuffer.append(",");
                                        } else {
                                            stringBuffer.append(((BookBean) downloadedBooks.get(i)).getId());
                                        }
                                    }
                                }
                                BookUpdatePresenter.this.view.showLoading(true);
                                BookUpdatePresenter.this.requestLegacyUpdate(stringBuffer.toString());
                            }
                        }
                    }).dispatch();
                }
            }
        }
    }

    /**
     * Sends the comma-separated ids as textbookIds to My_Book_update_old. Errors are ignored; on
     * success the response is parsed and its list read when the result code is "110".
     */
    private void requestLegacyUpdate(String bookIds) {
        ApiEndpoint apiEndpoint = ApiEndpoint.My_Book_update_old;
        apiEndpoint.put("textbookIds", bookIds);
        new HttpUtils.RequestBuilder<>().setDataSource(ApiRequestBuilder.getInstance()).setEndpoint(apiEndpoint).setRequestType(1).setCacheMode(0).setCallback(new ResponseCallback() {
            @Override
            public void Error(Object... args) {
            }

            @Override
            public void Success(String response) {
                Gson gson = new Gson();
                UpdateBookTotalBean updateBookTotalBean = NBSGsonInstrumentation.fromJson(gson, response, UpdateBookTotalBean.class);
                if (updateBookTotalBean != null && "110".equals(updateBookTotalBean.get_APP_RESULT_OPT_CODE())) {
                    updateBookTotalBean.getList();
                }
            }
        }).dispatch();
    }

    /**
     * For each book and each version entry with the same id, it flags the book when the entry's
     * resources version exceeds res_version or its periodical version exceeds tb_version. Book res
     * 3, tb 2 against entry 3, 3 is flagged; against 3, 2 it is cleared. Books without a matching
     * entry keep their earlier flag, and among duplicate ids the last match decides.
     */
    public void applyVersionUpdates(List<QiKanVersionBean> list) {
        List<BookBean> bookList = this.books;
        if (bookList != null) {
            if (list != null) {
                boolean hasUpdate = false;
                for (int i2 = 0; i2 < this.books.size(); i2++) {
                    for (QiKanVersionBean next : list) {
                        if (!EmptyUtil.isNull(Integer.valueOf(this.books.get(i2).getRes_version())) && this.books.get(i2).getId().equals(next.getId())) {
                            if (next.getResources_vertion() <= this.books.get(i2).getRes_version() && next.getPeriodical_vertion() <= this.books.get(i2).getTb_version()) {
                                bookList.get(i2).isUpdate = false;
                            } else {
                                bookList.get(i2).isUpdate = true;
                                hasUpdate = true;
                            }
                        }
                    }
                }
                // notifyDataChanged runs only if some book was flagged, so clearing flags alone
                // does not refresh the view. Any exception from the view is printed and swallowed.
                if (hasUpdate) {
                    try {
                        this.view.notifyDataChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Matches books to tbList entries where id equals tb_id and copies each entry's renew into
     * isUpdate; tb_id X with renew true flags book X. Unmatched books keep their flag, the last
     * duplicate entry wins, and the refresh rule matches applyVersionUpdates.
     */
    public void applyUpdateBeans(UpdateBookTotalBean updateBookTotalBean) {
        if (updateBookTotalBean != null) {
            if (this.books != null) {
                boolean hasUpdate = false;
                for (int i2 = 0; i2 < this.books.size(); i2++) {
                    if (updateBookTotalBean.getTbList() != null) {
                        for (int i3 = 0; i3 < updateBookTotalBean.getTbList().size(); i3++) {
                            if (this.books.get(i2).getId().equals(((UpdateBean) updateBookTotalBean.getTbList().get(i3)).tb_id)) {
                                if (((UpdateBean) updateBookTotalBean.getTbList().get(i3)).renew) {
                                    this.books.get(i2).isUpdate = true;
                                    hasUpdate = true;
                                } else {
                                    this.books.get(i2).isUpdate = false;
                                }
                            }
                        }
                    }
                }
                if (hasUpdate) {
                    try {
                        this.view.notifyDataChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onComplete() {
    }
}
