/*
 * Declares a presenter that loads textbooks for a grade, and a list view that adds nothing to
 * ListCallback.
 */
package com.dorlavio.szjc.sdk.read.presenter;

import com.dorlavio.szjc.sdk.base.contract.ViewContracts;

public interface TextbookContract {

    interface TextbookPresenter extends ViewContracts.CompletionCallback {

        void loadTextbook(String grade);
    }

    interface TextbookListView<Ti> extends ViewContracts.ListCallback<Ti> {


    }


}
