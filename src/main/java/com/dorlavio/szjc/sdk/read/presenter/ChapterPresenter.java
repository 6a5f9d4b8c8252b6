/*
 * Loads a book's chapters on a single background pool, from BookDatabase first and, when none are
 * stored, through BookDownloadTask2. Chapters that arrive are built into a tree by ResourceManager
 * and passed to the view, while an empty or failed result calls showLoading instead. onComplete
 * drops the view, after which any results are discarded.
 */
package com.dorlavio.szjc.sdk.read.presenter;

import com.dorlavio.szjc.sdk.api.ResultCallback;
import com.dorlavio.szjc.sdk.base.contract.ViewContracts;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.ChapterBean;
import com.dorlavio.szjc.sdk.download.BookDownloadTask2;
import com.dorlavio.szjc.sdk.read.utils.ResourceManager;
import com.velvalix.frame.thread.ThreadPoolManager;

import java.util.List;

public class ChapterPresenter implements ChapterContract.ChapterView {


    ViewContracts.ListCallback view;

    public ChapterPresenter(ViewContracts.ListCallback view) {
        this.view = view;
    }

    @Override
    public void onComplete() {
        view = null;
    }

    @Override
    public void loadChapters(final String bookId) {

        ThreadPoolManager.getSinglePool().execute(new Runnable() {
            @Override
            public void run() {

                List<ChapterBean> chapters = BookDatabase.getInstance().queryChapters(bookId);
                if (chapters == null || chapters.size() == 0) {
                    // run() is called directly, so the download task runs inside this pool task
                    // instead of being submitted separately.
                    new BookDownloadTask2(bookId, new ResultCallback<List<ChapterBean>>() {
                        @Override
                        public void onResult(List<ChapterBean> result) {
                            showChapters(result);
                        }

                        @Override
                        public void onFailure(String message) {
                            showChapters(null);
                        }
                    }).run();
                } else {
                    showChapters(chapters);
                }
            }
        });
    }

    /**
     * The null checks cover onComplete having cleared the view while loading was still running.
     */
    private void showChapters(List<ChapterBean> chapters) {
        if (chapters != null && chapters.size() > 0) {
            chapters = ResourceManager.buildChapterTree(chapters);
            if (view != null)
                view.onData(chapters);
        } else {
            if (view != null)
                view.showLoading();
        }
    }
}
