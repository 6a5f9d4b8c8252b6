/*
 * ViewPager subclass with the constructors needed for code and for layout inflation; it adds no
 * behaviour.
 */
package com.velvalix.frame.baseui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The page area of the tab screens (activity_base_tab).
 */
public class ScrollViewPager extends ViewPager {

    public ScrollViewPager(Context context) {
        super(context);
    }

    public ScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
