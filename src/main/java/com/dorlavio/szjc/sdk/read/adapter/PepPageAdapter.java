/*
 * Pages through a fixed list of pre-built views in a ViewPager. Each view is added to the
 * container when its page is instantiated and removed when the page is destroyed, and the view
 * itself is the page key that isViewFromObject compares.
 */
package com.dorlavio.szjc.sdk.read.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class PepPageAdapter extends PagerAdapter {
    private List<View> views;
    private List<String> titles;

    public PepPageAdapter(final List<View> views, final List<String> titles) {
        this.views = views;
        this.titles = titles;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        container.removeView(this.views.get(position));
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        container.addView(this.views.get(position), 0);
        return this.views.get(position);
    }

    @Override
    public int getCount() {
        return this.views.size();
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        // Titles are used only when both lists exist and have the same length. Otherwise the
        // default PagerAdapter title, null, is returned.
        if (this.titles == null || this.views == null || this.views.size() != this.titles.size()) {
            return super.getPageTitle(position);
        }
        return this.titles.get(position);
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view == object;
    }
}
