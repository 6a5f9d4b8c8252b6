/*
 * Turns a fling into a page turn when it is fast enough and mostly horizontal. A leftward fling
 * (negative velocityX) goes one page on, and a rightward one goes one page back.
 */
package com.dorlavio.szjc.sdk.read.handler.pagenav;

import android.app.Activity;

import com.velvalix.frame.pdf.view.PdfPageView;

/**
 * Page navigation: a horizontal swipe turns to the next page (leftwards) or the previous one.
 */
public class PageNavHandler implements PdfPageView.PageHandler {
    private static final float MIN_VELOCITY = 300;
    private final Activity activity;

    public PageNavHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onFling(PdfPageView view, float velocityX, float velocityY) {
        // Example: velocityX -500 with velocityY 120 passes both checks and turns forward, while
        // velocityX 250, or a fling steeper than it is wide, returns false.
        if (Math.abs(velocityX) < MIN_VELOCITY || Math.abs(velocityX) < Math.abs(velocityY) || activity.isFinishing()) {
            return false;
        }
        int target = view.getCurrentPage() + (velocityX < 0 ? 1 : -1);
        // On the first or last page the fling is still consumed, but no page changes.
        if (target >= 0 && target < view.getPageCount()) {
            view.gotoPage(target);
        }
        return true;
    }
}
