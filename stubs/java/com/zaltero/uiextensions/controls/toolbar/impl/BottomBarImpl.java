// Stand-in for the PDF UI kit's bottom toolbar (the PDF SDK and its UI kit are not served by any
// registry): a toolbar whose middle items share the bar's length evenly.
package com.zaltero.uiextensions.controls.toolbar.impl;

import android.content.Context;

public class BottomBarImpl extends BaseBarImpl {
    public BottomBarImpl(Context context) {
        super(context);
        mSpreadCenter = true;
    }
}
