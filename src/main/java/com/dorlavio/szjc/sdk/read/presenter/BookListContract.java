/*
 * Declares a presenter contract that loads or filters a page of books, and a list view adding
 * loading, data-changed and empty-state callbacks to ListCallback.
 */
package com.dorlavio.szjc.sdk.read.presenter;

import com.dorlavio.szjc.sdk.base.contract.ViewContracts;

public interface BookListContract {

    interface BookPageView extends ViewContracts.CompletionCallback {

        void loadBookPage(int pageSize);
        void filterBookPage(int filter);

    }

    interface BookListView<Ti> extends ViewContracts.ListCallback<Ti> {
        void showLoading(boolean isLoading);
        void notifyDataChanged();
        void showEmptyView();
    }


}
