// Stand-in for the PDF UI kit's page-event adapter (the PDF SDK and its UI kit are not served by
// any registry): a page-event listener whose callbacks do nothing unless overridden.
package com.zaltero.uiextensions.utils;

import com.zaltero.sdk.PDFViewCtrl;

public class OnPageEventListener implements PDFViewCtrl.IPageEventListener {
    @Override
    public void onPageChanged(int oldPageIndex, int curPageIndex) {
    }
}
