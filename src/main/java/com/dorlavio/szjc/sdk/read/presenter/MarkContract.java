/*
 * Pairs the catalogue presenter contract, offering a fixed-size and a sized page load by search
 * key, grade and term, with a list view that adds nothing to ListCallback.
 */
package com.dorlavio.szjc.sdk.read.presenter;

import com.dorlavio.szjc.sdk.base.contract.ViewContracts;

public interface MarkContract {

    interface MarkPresenter extends ViewContracts.CompletionCallback {
        void loadBooks(String key, String grade, String term, int pageIndex);
        void loadBooksPage(String key, String grade, String term, int pageSize, int pageIndex);

    }

    interface MarkDataView<Ti> extends ViewContracts.ListCallback<Ti> {



    }


}
