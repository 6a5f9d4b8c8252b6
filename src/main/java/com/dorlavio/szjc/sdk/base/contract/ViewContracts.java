/*
 * Declares callback interfaces a view implements to receive list data, loading and empty states,
 * and a completion signal.
 */
package com.dorlavio.szjc.sdk.base.contract;

public interface ViewContracts {

    interface ListCallback<TI> {
        void onData(TI response);

        void onDataAt(TI response, int pos);

        void showLoading();

        void hideLoading();

        void showEmpty();
    }

    interface CompletionCallback {
        public void onComplete();
    }
}
