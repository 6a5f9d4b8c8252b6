/*
 * PdfPageView.cancelSearch calls it once and then drops the listener.
 */
package com.velvalix.frame.pdf.search;

/**
 * Told when the reader's search is cancelled.
 */
public interface SearchCancelListener {
    void onSearchCancel();
}
