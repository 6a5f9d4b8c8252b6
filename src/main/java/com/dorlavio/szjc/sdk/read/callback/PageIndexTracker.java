/*
 * Follows audio progress against a sorted list of marker positions and turns the reader's pages to
 * match. setPages must run before onSeek; it sorts the markers and resets the tracking state. As
 * playback hits each marker in order, cursor moves forward and the page controller goes to
 * pageOffset plus cursor. On a seek, computeStep counts the markers passed or undone between
 * lastPage and the new position, and moves the current page by that many.
 */
package com.dorlavio.szjc.sdk.read.callback;

import com.dorlavio.szjc.sdk.player.AudioProgressListener;
import com.velvalix.frame.pdf.ReaderManager;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PageIndexTracker implements AudioProgressListener<Integer> {

    /**
     * Added to cursor to get the target page during forward playback; it is 0 with the no-argument
     * constructor.
     */
    int pageOffset;
    LinkedList<Integer> pages;
    /**
     * Value of the marker most recently passed, or 0 before any marker is passed.
     */
    int lastPage;
    /**
     * Index of the next marker to reach; it equals pages.size() once every marker is passed.
     */
    int cursor;
    /**
     * Last position seen, used to ignore repeated reports.
     */
    int currentPosition;

    public PageIndexTracker(int pageOffset) {
        this.pageOffset = pageOffset;
    }

    public PageIndexTracker() {

    }

    public void setPages(List<Integer> pages) {
        currentPosition = 0;
        lastPage = 0;
        cursor=0;

        // The caller's list is sorted in place and then copied, so later changes to that list do
        // not affect tracking.
        Collections.sort(pages);
        this.pages = new LinkedList<Integer>();
        this.pages.addAll(pages);
    }

    @Override
    public synchronized void onPositionChanged(int position) {

        if (this.currentPosition == position) {
            return;
        }
        this.currentPosition = position;

        if (null != pages) {
            // Once every marker is passed, nothing is left to match.
            if (cursor == this.pages.size() || cursor == -1) {
                return ;
            }
            // Only an exact hit on the next marker advances. With markers [0,5,10] and cursor 1,
            // position 5 sets lastPage to 5 and cursor to 2, then goes to page pageOffset plus 2.
            if (position == this.pages.get(cursor)) {

                if (cursor <= this.pages.size() - 1) {
                    lastPage = pages.get(cursor);
                    cursor++;
                }

                if (ReaderManager.getInstance().getPageController() != null) {
                    ReaderManager.getInstance().getPageController()
                            .gotoPage(pageOffset + cursor);
                }
            }
        }
    }

    @Override
    public void onSeek(int position) {
        // Resetting this means the next progress report is handled even if it repeats the last
        // position.
        currentPosition=0;
        if (pages.isEmpty()) {
            return;
        }

        if (ReaderManager.getInstance().getPageController() != null) {
            int currentPage = ReaderManager.getInstance().getPageController()
                    .getCurrentPage();

            int step = computeStep(position);

            if (step != 0) {

                ReaderManager.getInstance().getPageController()
                        .gotoPage(currentPage + step);
            }
        }
    }

    /**
     * Scans from cursor toward the seek position, counting markers passed and updating cursor
     * and lastPage. For example, with markers [0,5,10], cursor 0 and a seek to 7, indexes
     * 0 and 1 are below 7 and index 2 stops the scan, giving step 2.
     */
    private int computeStep(int position) {

        int step = 0;
        // A position at or below lastPage takes the backward branch.
        if (lastPage < position) {

            int startIndex = 0;
            for (int i = 0; i < pages.size(); i++) {
                if (pages.get(i) == lastPage) {
                    startIndex = i;
                }
            }

            // Starting at the later of lastPage's index and cursor skips markers that have already
            // been counted.
            for (int i = Math.max(startIndex, cursor); i < pages.size(); i++) {
                if (pages.get(i) >= position) {
                    cursor = i;
                    if (i > 0) {
                        lastPage = pages.get(i - 1);
                    }
                    break;
                }

                // At or beyond the last marker, every marker counts as passed while step keeps
                // counting.
                if (position >= pages.get(pages.size() - 1)) {
                    cursor = pages.size();
                    lastPage = pages.get(pages.size() - 1);
                }
                step++;
            }
        } else { //seek to previous

            // Only reached markers (indexes below cursor) that lie after the position are undone.
            for (int i = cursor - 1; i >= 0; i--) {
                // With markers [0,5,10], cursor 3 and a seek to 6: index 2 (10) is undone, giving
                // cursor 2 and step -1. Index 1 (5) stops the scan, setting lastPage to 5.
                if (pages.get(i) <= position) {
                    cursor = i + 1;
                    lastPage = pages.get(i);
                    break;
                }
                cursor = i;
                // If no remaining marker lies at or below the position, lastPage ends at 0.
                lastPage = 0;
                step--;
            }

        }

        return step;
    }


    @Override
    public void release() {
pages.clear();
        pages=null;
    }
}
