/*
 * Activity base that scales the root of each layout inflated by resource id.
 */
package com.velvalix.frame.baseui.mvp.View;

import android.view.ViewGroup;

import com.velvalix.frame.baseui.kit.ViewScaleUtils;

/**
 * Scales every content view it is given by BaseApplication.screenScale (see ViewScaleUtils).
 */
public abstract class BaseScaleActivity extends SupportActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The content frame's first child is the layout just inflated, so that is the view handed
        // to autoScale.
        ViewScaleUtils.autoScale(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
    }
}
