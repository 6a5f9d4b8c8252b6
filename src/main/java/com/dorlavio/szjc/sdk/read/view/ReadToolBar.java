/*
 * A toolbar that sets its default spacing between items to 4 dp, or to 6 dp when ScreenUtil
 * reports a tablet.
 */
package com.dorlavio.szjc.sdk.read.view;

import android.content.Context;

import com.zaltero.uiextensions.controls.toolbar.impl.BaseBarImpl;
import com.dorlavio.szjc.sdk.util.ScreenUtil;

public class ReadToolBar extends BaseBarImpl {

    public ReadToolBar(Context context) {
        super(context);
        mDefaultSpace = dip2px(4);
        if(ScreenUtil.getInstance().isPad())
            mDefaultSpace = dip2px(6);
    }

}
