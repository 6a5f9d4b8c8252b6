/*
 * Builds a tab screen from R.layout.activity_base_tab, joining its indicator view and
 * ScrollViewPager through an IndicatorHelper that takes the subclass's adapter. A title bar from
 * createTitleView goes into the title container when not null. Every touch event is offered to
 * PageEventDispatcher first. When that call returns true, a synthetic cancel is sent down instead
 * of the original event.
 */
package com.velvalix.frame.baseui.mvp.View;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.velvalix.frame.analytics.PageEventDispatcher;
import com.velvalix.frame.baseui.R;
import com.velvalix.frame.baseui.view.ScrollViewPager;
import com.velvalix.frame.baseui.viewpagerIndicator.indicator.FixedIndicatorView;
import com.velvalix.frame.baseui.viewpagerIndicator.indicator.IndicatorHelper;

public abstract class BaseTabActivity extends SupportActivity {

    protected ScrollViewPager viewPager;

    protected FixedIndicatorView indicatorView;

    protected IndicatorHelper indicatorHelper;

    protected View divider;

    protected FrameLayout titleContainer;

    protected TitleBar titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_base_tab);
        indicatorView = (FixedIndicatorView) this.findViewById(R.id.guide_indicator);
        viewPager = (ScrollViewPager) this.findViewById(R.id.guide_viewPager);
        divider =  this.findViewById(R.id.div_line);
        titleContainer = (FrameLayout) this.findViewById(R.id.base_title_view);

        // Needs both views found above, and createIndicatorAdapter is called during onCreate, so
        // the subclass's adapter must be buildable at that point.
        indicatorHelper = new IndicatorHelper(indicatorView, viewPager);
        indicatorHelper.setAdapter(createIndicatorAdapter());
        setupTitle();
    }

    protected void setupTitle(){
        titleView = createTitleView();

        if (titleView != null)
            titleContainer.addView(titleView.get_view());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean isDrag = PageEventDispatcher.getInstance().dispatchTouchEvent(this, event);
        // The cancel uses the current uptime and the original coordinates and goes to both the
        // dispatcher and the normal view tree, so views tracking the gesture stop.
        if (isDrag) {
            long now = SystemClock.uptimeMillis();
            MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, event.getX(), event.getY(), 0);
            cancel.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            PageEventDispatcher.getInstance().dispatchTouchEvent(this, cancel);
            super.dispatchTouchEvent(cancel);
        }
        // When isDrag is true, super.dispatchTouchEvent(event) is skipped and the event counts as
        // handled.
        return isDrag || super.dispatchTouchEvent(event);
    }

    public abstract IndicatorHelper.IndicatorAdapter createIndicatorAdapter();

    public abstract TitleBar createTitleView();

    public View getDiv_line() { return divider; }

    public ScrollViewPager getMGuideViewPager() { return viewPager; }

    public IndicatorHelper getMIndicatorViewPager() { return indicatorHelper; }

    public android.support.v4.app.FragmentManager getTabFragmentManager() { return getSupportFragmentManager(); }
}
