/*
 * Fetches a page of the book catalogue on a background pool, parses it with Gson and hands the
 * book list to the view on the main thread. When the user is logged in and SzjcSdk.enabled is set,
 * each catalogue book whose id is in the user's own book list is first flagged as downloaded.
 * loadBooks and loadBooksPage share this flow: the first passes 1 where the second passes the
 * caller's page size, and they report through onData and onDataAt respectively. A failed request
 * or a response without data ends the task with no callback to the view.
 */
package com.dorlavio.szjc.sdk.read.presenter;

import com.dorlavio.szjc.sdk.SdkException;
import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.api.BookEngine;
import com.dorlavio.szjc.sdk.bean.CenterBean;
import com.dorlavio.szjc.sdk.bean.UserBookListBean;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.json.GsonHelper;
import com.velvalix.frame.thread.ThreadHelper;
import com.velvalix.frame.thread.ThreadPoolManager;

import java.util.List;

public class BookCenterPresenter implements MarkContract.MarkPresenter {

    /**
     * Held for the presenter's whole lifetime; onComplete leaves it set.
     */
    MarkContract.MarkDataView view;

    public BookCenterPresenter(MarkContract.MarkDataView view) {
        this.view = view;
    }


    @Override
    public void onComplete() {

    }

    @Override
    public void loadBooks(final String key, final String grade, final String term, final int pageIndex) {

        ThreadPoolManager.getFivePool().execute(new Runnable() {
            @Override
            public void run() {

                try {

                    // The user's list is fetched only when logged in; otherwise myBooks stays null
                    // and the flagging loop below is skipped.
                    String bookCenters = BookEngine.queryBookList(grade, term, null, key, 1, pageIndex, 1);
                    UserBookListBean myBooks = null;
                    if (SessionManager.getInstance().isLoggedIn()) {
                        String userList = BookEngine.getUserBookList();
                        myBooks = GsonHelper.getInstance().fromJson(userList, UserBookListBean.class);
                    }

                    CenterBean bean = GsonHelper.getInstance().fromJson(bookCenters, CenterBean.class);
                    // A null bean or missing data ends the task silently.
                    if (bean == null || bean.getData() == null)
                        return;
                    final List<CenterBean.ListBean> data;
                    data = bean.getData().getList();
                    if (SessionManager.getInstance().isLoggedIn() && myBooks != null && SzjcSdk.enabled) {
                        // Compares every catalogue book with every owned id, so the cost grows
                        // with their product; flags are only set, never cleared.
                        for (CenterBean.ListBean book : data) {
                            for (String id : myBooks.getDataList()) {
                                if (book.getId().equals(id))
                                    book.getDetail().setDownload(true);
                            }
                        }
                    }

                    // The view is touched only on the main thread.
                    ThreadHelper.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            view.onData(data);
                        }
                    });
                } catch (SdkException e) {
                    // Only SdkException is caught, and it is just printed.
                    e.printStackTrace();
                }


            }
        });

    }

    @Override
    public void loadBooksPage(final String key, final String grade, final String term, final int pageSize, final int pageIndex) {

        ThreadPoolManager.getFivePool().execute(new Runnable() {
            @Override
            public void run() {

                try {

                    // Same request as in loadBooks, except that the caller's page size replaces
                    // the fixed 1.
                    String bookCenters = BookEngine.queryBookList(grade, term, null, key, pageSize, pageIndex, 1);
                    UserBookListBean myBooks = null;
                    if (SessionManager.getInstance().isLoggedIn()) {
                        String userList = BookEngine.getUserBookList();
                        myBooks = GsonHelper.getInstance().fromJson(userList, UserBookListBean.class);
                    }

                    CenterBean bean = GsonHelper.getInstance().fromJson(bookCenters, CenterBean.class);
                    if (bean == null || bean.getData() == null)
                        return;
                    final List<CenterBean.ListBean> data;
                    data = bean.getData().getList();
                    if (SessionManager.getInstance().isLoggedIn() && myBooks != null && SzjcSdk.enabled) {
                        for (CenterBean.ListBean book : data) {
                            for (String id : myBooks.getDataList()) {
                                if (book.getId().equals(id))
                                    book.getDetail().setDownload(true);
                            }
                        }
                    }
                    ThreadHelper.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The page size is passed back together with the data.
                            view.onDataAt(data, pageSize);
                        }
                    });
                } catch (SdkException e) {
                    e.printStackTrace();
                }


            }
        });
    }







}
