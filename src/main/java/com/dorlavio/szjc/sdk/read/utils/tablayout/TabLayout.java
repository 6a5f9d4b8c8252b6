/*
 * A horizontally scrolling row of tabs kept in step with a ViewPager. setupWithViewPager builds
 * one TabView per adapter page inside the Strip. A tab click moves the pager, and the pager's page
 * changes call select, which marks the selected view, notifies listeners and redraws the
 * indicator. Styling setters keep their values in fields and reapply them to existing tabs, so
 * they work before or after setup. Strip.onDraw reads the outer selected index and the indicator
 * width fraction.
 */
package com.dorlavio.szjc.sdk.read.utils.tablayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of tabs bound to a ViewPager, with an indicator line under the selected tab. Mode 0
 * lets the tabs keep their width and scroll; mode 1 shares the width out evenly.
 */
public class TabLayout extends HorizontalScrollView {

    /** Told when the selected tab changes. */
    public interface TabSelectedListener {
        void onTabSelected(TabItem tab);

        void onTabUnselected(TabItem tab);

        void onTabReselected(TabItem tab);
    }

    /** The view of one tab: its title, or the custom view set on the TabItem. */
    public class TabView extends LinearLayout {
        final TextView text;

        TabView(Context context, CharSequence title) {
            super(context);
            setGravity(Gravity.CENTER);
            // The horizontal padding is 12dp, for example 36 px at density 3.
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            setPadding(pad, 0, pad, 0);
            text = new TextView(context);
            text.setText(title);
            text.setGravity(Gravity.CENTER);
            addView(text);
        }

        void showCustomView(View custom) {
            removeAllViews();
            if (custom != null) addView(custom);
        }
    }

    private final Strip strip;
    private final List<TabItem> tabs = new ArrayList<>();
    private final List<TabSelectedListener> listeners = new ArrayList<>();
    /**
     * -1 means no tab is selected yet, so the first select is reported as onTabSelected rather
     * than as a reselection.
     */
    private int selected = -1;
    private int mode;
    private ColorStateList textColors;
    private float indicatorWidthPercent;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageListener;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Filling the viewport lets the strip stretch to the full width, which the weighted tabs
        // of mode 1 need in order to share it out.
        setFillViewport(true);
        strip = new Strip(context);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setTabMode(int mode) {
        this.mode = mode;
        // Existing tabs get fresh layout params, so a mode change applies without rebuilding them.
        for (TabItem tab : tabs) tab.view.setLayoutParams(tabParams());
    }

    public void setTabTextColors(int normalColor, int selectedColor) {
        // State sets are checked in order, so the selected set must come before the empty set,
        // which matches every view.
        textColors = new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}}, new int[]{selectedColor, normalColor});
        for (TabItem tab : tabs) tab.view.text.setTextColor(textColors);
    }

    public void setSelectedTabIndicatorColor(int color) {
        strip.paint.setColor(color);
        strip.invalidate();
    }

    public void setSelectedTabIndicatorHeight(int height) {
        strip.height = height;
        strip.invalidate();
    }

    /** Indicator width as a part of the tab width (0 = the whole tab). */
    public void setIndicatorWidthPercent(float percent) {
        indicatorWidthPercent = percent;
        strip.invalidate();
    }

    public int getTabCount() {
        return tabs.size();
    }

    public TabItem getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public void addOnTabSelectedListener(TabSelectedListener listener) {
        // A listener already present (by equals) is not added twice.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /** One tab per page of the pager's adapter, titled by getPageTitle; tab and page follow each other. */
    public void setupWithViewPager(final ViewPager pager) {
        // The listener on a previous pager is removed, so that pager no longer drives this layout.
        if (viewPager != null && pageListener != null) viewPager.removeOnPageChangeListener(pageListener);
        viewPager = pager;
        strip.removeAllViews();
        tabs.clear();
        // Resetting before the rebuild makes the initial select a fresh selection, even at the old
        // position.
        selected = -1;
        PagerAdapter adapter = pager.getAdapter();
        // Tabs are built from the adapter's count at this call only, so positions later reported
        // by the pager must stay below that count.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TabView view = new TabView(getContext(), adapter.getPageTitle(i));
            if (textColors != null) view.text.setTextColor(textColors);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // select is also reached through onPageSelected; a repeated select for the
                    // position already selected goes to listeners as onTabReselected.
                    pager.setCurrentItem(position);
                    select(position);
                }
            });
            tabs.add(new TabItem(i, view));
            strip.addView(view, tabParams());
        }
        pageListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        };
        pager.addOnPageChangeListener(pageListener);
        // With no pages nothing is selected and no indicator is drawn.
        if (count > 0) select(pager.getCurrentItem());
    }

    private LinearLayout.LayoutParams tabParams() {
        // In mode 1, width 0 with weight 1 gives each tab an equal share; any other mode keeps
        // each tab's natural width.
        return mode == 1 ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    private void select(int position) {
        if (position == selected) {
            // Listeners are iterated over a copy, so a listener may add or remove listeners during
            // its callback.
            for (TabSelectedListener l : new ArrayList<>(listeners)) l.onTabReselected(tabs.get(position));
            return;
        }
        int old = selected;
        selected = position;
        for (int i = 0; i < tabs.size(); i++) tabs.get(i).view.setSelected(i == position);
        strip.invalidate();
        for (TabSelectedListener l : new ArrayList<>(listeners)) {
            // Each listener hears onTabUnselected for the old tab before onTabSelected for the new
            // one; no unselect is sent on the first selection.
            if (old >= 0 && old < tabs.size()) l.onTabUnselected(tabs.get(old));
            l.onTabSelected(tabs.get(position));
        }
    }

    /** The row of tab views; draws the indicator under the selected one. */
    private class Strip extends LinearLayout {
        final Paint paint = new Paint();
        int height;

        Strip(Context context) {
            super(context);
            // LinearLayout skips onDraw when it has no background unless this flag is cleared, and
            // then the indicator would never be drawn.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The indicator height starts at 0, so nothing is drawn until
            // setSelectedTabIndicatorHeight sets a positive height.
            if (selected < 0 || selected >= getChildCount() || height <= 0) return;
            View tab = getChildAt(selected);
            // Example: a 200 px tab with percent 0.5 gives a 100 px line starting at tab.left +
            // 50, centred under the tab.
            float width = indicatorWidthPercent > 0 ? tab.getWidth() * indicatorWidthPercent : tab.getWidth();
            float left = tab.getLeft() + (tab.getWidth() - width) / 2;
            canvas.drawRect(left, getHeight() - height, left + width, getHeight(), paint);
        }
    }
}
