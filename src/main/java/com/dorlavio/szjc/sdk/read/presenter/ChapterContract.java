/*
 * Declares a presenter contract whose one method loads a book's chapters by its id.
 */
package com.dorlavio.szjc.sdk.read.presenter;

import com.dorlavio.szjc.sdk.base.contract.ViewContracts;

public interface ChapterContract {

    interface ChapterView extends ViewContracts.CompletionCallback {

        void loadChapters(String bookId);
    }


}
