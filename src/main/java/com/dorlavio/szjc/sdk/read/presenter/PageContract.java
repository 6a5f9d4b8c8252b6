/*
 * Declares the shelf presenter contract, which loads shelf books by a filter number, and the list
 * view it reports to, with loading, data-changed and empty-state callbacks.
 */
package com.dorlavio.szjc.sdk.read.presenter;

import com.dorlavio.szjc.sdk.base.contract.ViewContracts;

public interface PageContract {

    interface PageView extends ViewContracts.CompletionCallback {

        void loadBookShelf(int pageSize);
        void loadBookShelfByStatus(int filter);


    }

    interface PageListView<Ti> extends ViewContracts.ListCallback<Ti> {
        void showLoading(boolean isLoading);
        void notifyDataChanged();
        void showEmptyView();
    }


}
