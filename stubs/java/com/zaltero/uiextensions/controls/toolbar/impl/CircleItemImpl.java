// Stand-in for the PDF UI kit's round toolbar item (the PDF SDK and its UI kit are not served by
// any registry): a toolbar item whose image sits on a round background.
package com.zaltero.uiextensions.controls.toolbar.impl;

import android.content.Context;

public class CircleItemImpl extends BaseItemImpl {
    public CircleItemImpl(Context context) {
        super(context);
    }

    /** The image's background, e.g. a circle drawable with states. */
    public void setCircleRes(int res) {
        mImage.setBackgroundResource(res);
    }
}
