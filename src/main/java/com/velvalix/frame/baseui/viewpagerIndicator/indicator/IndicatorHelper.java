/*
 * Keeps a tab row and a ViewPager in step. setAdapter installs the adapter's pager adapter on the
 * pager and builds one tab view per page; a tab click calls setCurrentItem, and the page-change
 * listener added in the constructor marks the matching tab when the pager moves by swipe.
 * Selection lives only in each tab view's selected flag, and the adapter's notifyDataSetChanged
 * reaches buildTabs through a back reference that setAdapter sets.
 */
package com.velvalix.frame.baseui.viewpagerIndicator.indicator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Ties a tab bar to a ViewPager: the adapter gives the tab views and the pages; a tap on a tab
 * shows its page, and the tab of the shown page is the selected one.
 */
public class IndicatorHelper {

    private final FixedIndicatorView indicatorView;
    private final ViewPager viewPager;
    private IndicatorAdapter adapter;

    public IndicatorHelper(FixedIndicatorView indicatorView, ViewPager viewPager) {
        this.indicatorView = indicatorView;
        this.viewPager = viewPager;
        // Registered once here, so swipes and programmatic page changes both reach selectTab.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
    }

    public void setAdapter(IndicatorAdapter adapter) {
        this.adapter = adapter;
        // A null adapter is stored, but the pager and the existing tabs are left as they were.
        if (adapter == null) return;
        // The back reference lets the adapter's notifyDataSetChanged rebuild these tabs.
        adapter.helper = this;
        viewPager.setAdapter(adapter.getPagerAdapter());
        buildTabs();
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        viewPager.setCurrentItem(item, smoothScroll);
        // Selecting directly as well covers a call for the page already shown, for which ViewPager
        // fires no page-selected event.
        selectTab(item);
    }

    private void buildTabs() {
        // Old tabs are cleared first, so a rebuild after the count changed leaves no stale views.
        indicatorView.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied into a final local so each click listener keeps its own index rather than the
            // loop's.
            final int position = i;
            // No view is offered for reuse, so the adapter creates every tab anew.
            View tab = adapter.getIndicatorView(i, null, indicatorView);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(position, false);
                }
            });
            // Zero width with weight 1 splits the row evenly: four tabs in a 400 px row get 100 px
            // each.
            indicatorView.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // Re-applies the selection for the page the pager shows now.
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < indicatorView.getChildCount(); i++) {
            // A position outside 0 to count-1 leaves every tab unselected.
            indicatorView.getChildAt(i).setSelected(i == position);
        }
    }

    /**
     * Gives the tabs (getIndicatorView) and the pages of a tab screen.
     */
    public static abstract class IndicatorAdapter {

        private IndicatorHelper helper;

        public abstract int getCount();

        public abstract View getIndicatorView(int position, View convertView, ViewGroup parent);

        /**
         * Package-private, so outside code supplies pages by extending FragmentIndicatorAdapter or
         * its subclasses.
         */
        abstract PagerAdapter getPagerAdapter();

        /**
         * Rebuilds the tabs and pages after the count or the contents changed.
         */
        public void notifyDataSetChanged() {
            getPagerAdapter().notifyDataSetChanged();
            // Skips the tab rebuild when this adapter was never set on a helper or has since been
            // replaced there.
            if (helper != null && helper.adapter == this) helper.buildTabs();
        }
    }

    /**
     * Pages are fragments; the tab view comes from getView and the page from getItem.
     */
    public static abstract class FragmentIndicatorAdapter extends IndicatorAdapter {

        private final FragmentStatePagerAdapter pages;

        public FragmentIndicatorAdapter(FragmentManager fragmentManager) {
            // FragmentStatePagerAdapter keeps only the saved state of off-screen pages, not their
            // fragments, which suits many tabs.
            pages = new FragmentStatePagerAdapter(fragmentManager) {
                @Override
                public Fragment getItem(int position) {
                    // Both overrides call back into this adapter, so the page count and fragments
                    // always match what the tabs use.
                    return FragmentIndicatorAdapter.this.getItem(position);
                }

                @Override
                public int getCount() {
                    return FragmentIndicatorAdapter.this.getCount();
                }
            };
        }

        public abstract View getView(int position, View convertView, ViewGroup parent);

        public abstract Fragment getItem(int position);

        @Override
        public View getIndicatorView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent);
        }

        @Override
        PagerAdapter getPagerAdapter() {
            return pages;
        }
    }
}
