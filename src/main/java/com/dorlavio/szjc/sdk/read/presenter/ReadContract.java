/*
 * Groups two view interfaces for reading screens. BookListView adds page-info and
 * annotation-resource display to a BookBean list callback. ReaderView adds page index and page
 * text lookup and storage to a completion callback, plus methods to show content, areas,
 * resources, toasts and titled messages.
 */
package com.dorlavio.szjc.sdk.read.presenter;

import android.graphics.RectF;

import com.dorlavio.szjc.sdk.base.contract.ViewContracts;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.bean.PepContent;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.read.bean.BookPageInfo;
import com.velvalix.frame.pdf.model.AnnotData;

import java.util.List;

public class ReadContract {

    public interface BookListView extends ViewContracts.ListCallback<BookBean> {
        void showPageInfo(BookPageInfo info);

        void showResourceList(List<AnnotData> resList);
    }

    public interface ReaderView extends ViewContracts.CompletionCallback {
        int getPageIndex(int pdfPageIndex);

        String getPageText(int pageNumber);

        void onContentLoaded(PepContent content);

        void refreshView();

        /**
         * Pairs with getPageText; both are keyed by the same page number.
         */
        void setPageText(int pageNumber, String text);

        void showContent(PepContent content);

        void showContentInArea(PepContent content, RectF rectF);

        void showResource(ResourceBean resourceBean, AnnotData annotData);

        void showToast(String pDFContentMessage);

        void showTitledMessage(String string, String pDFContentMessage);

        void showUpdateTip(String msgTitle, String pDFContentMessage);
    }
}
