/*
 * A single shared instance turns fragment lifecycle and visibility changes into page records
 * through AnalyticsLogger.logPage. Each page is named by the fragment's simple class name.
 */
package com.velvalix.frame.analytics;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;


/**
 * Page events of the base screens for the analytics: fragments count as pages while shown. Touches
 * are only looked at, never taken over, so both dispatch methods return false.
 */
public class PageEventDispatcher {

	private static final PageEventDispatcher instance = new PageEventDispatcher();

	public static PageEventDispatcher getInstance() {
		return instance;
	}

	public boolean dispatch(Activity activity, MotionEvent event) {
		return false;
	}

	public boolean dispatchTouchEvent(Activity activity, MotionEvent event) {
		return false;
	}

	public void onPageResume(Fragment fragment) {
		// A hidden fragment logs nothing here; its showing and hiding are logged by
		// onHiddenChanged instead.
		if (!fragment.isHidden()) AnalyticsLogger.logPage(fragment.getClass().getSimpleName(), "resume");
	}

	public void onPagePause(Fragment fragment) {
		if (!fragment.isHidden()) AnalyticsLogger.logPage(fragment.getClass().getSimpleName(), "pause");
	}

	public void onHiddenChanged(Fragment fragment, boolean hidden) {
		// Hiding counts as leaving the page, and showing counts as entering it.
		AnalyticsLogger.logPage(fragment.getClass().getSimpleName(), hidden ? "pause" : "resume");
	}
}
