/*
 * Chain of adapter names on top of IndicatorHelper.FragmentIndicatorAdapter, ending in
 * IndicatorFragmentPagerAdapter, which maps getFragmentForPage and getViewForTab onto the helper's
 * getItem and getView. The intermediate classes add nothing and have package-private constructors,
 * so outside this package only IndicatorFragmentPagerAdapter can be extended.
 */
package com.velvalix.frame.baseui.viewpagerIndicator.indicator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

/**
 * The adapter names the pad and phone tab screens use; they plug into IndicatorHelper.
 */
public class IndicatorViewPager {

    /**
     * Private constructor: the class only groups the nested adapters.
     */
    private IndicatorViewPager() {
    }

    public static abstract class IndicatorAdapter extends IndicatorHelper.FragmentIndicatorAdapter {
        IndicatorAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }
    }

    public static abstract class IndicatorPagerAdapter extends IndicatorAdapter {
        IndicatorPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }
    }

    /**
     * Pages are fragments from getFragmentForPage; the tab view comes from getIndicatorView, or
     * else from getViewForTab.
     */
    public static abstract class IndicatorFragmentPagerAdapter extends IndicatorPagerAdapter {

        public IndicatorFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public abstract Fragment getFragmentForPage(int position);

        public View getViewForTab(int position, View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        public View getIndicatorView(int position, View convertView, ViewGroup parent) {
            // Overriding this method instead of getViewForTab also takes effect, since getView
            // below routes through it.
            return getViewForTab(position, convertView, parent);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Final, so whatever getIndicatorView, or getViewForTab under it, returns is what both
            // entry points give.
            return getIndicatorView(position, convertView, parent);
        }

        @Override
        public final Fragment getItem(int position) {
            // Final, so the pager's FragmentStatePagerAdapter always gets its fragments from
            // getFragmentForPage.
            return getFragmentForPage(position);
        }
    }
}
