/*
 * Horizontal LinearLayout; the equal widths come from the zero-width, weight-1 layout params
 * IndicatorHelper gives each tab.
 */
package com.velvalix.frame.baseui.viewpagerIndicator.indicator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A tab bar whose tabs share its width equally; IndicatorHelper fills it from its adapter.
 */
public class FixedIndicatorView extends LinearLayout {

    public FixedIndicatorView(Context context) {
        // Delegates so both construction paths set the horizontal orientation.
        this(context, null);
    }

    public FixedIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }
}
