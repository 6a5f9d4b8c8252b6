/*
 * Pairs a tab's fixed position with its TabView, and records a custom view that setCustomView also
 * pushes into the TabView.
 */
package com.dorlavio.szjc.sdk.read.utils.tablayout;

import android.view.View;

/**
 * One tab of a TabLayout: its position, its view and an optional custom view that replaces the
 * title text.
 */
public class TabItem {
    final int position;
    final TabLayout.TabView view;
    private View customView;

    TabItem(int position, TabLayout.TabView view) {
        this.position = position;
        this.view = view;
    }

    public int getPosition() {
        return position;
    }

    public TabLayout.TabView getTabView() {
        return view;
    }

    public View getCustomView() {
        return customView;
    }

    /** Shows the view in the tab instead of the title text. */
    public void setCustomView(View customView) {
        // The TabView drops its children before adding this view, so the title text disappears;
        // passing null leaves the tab empty rather than restoring the title.
        this.customView = customView;
        view.showCustomView(customView);
    }
}
