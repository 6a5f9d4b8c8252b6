/*
 * Page events, with Will and done methods bracketing a move, insert, removal or rotation, and a
 * success flag telling how it ended.
 */
package com.velvalix.frame.pdf.listener;

/**
 * Page events of the reader's page view.
 */
public interface PageChangeListener {
    /**
     * The page view calls this after onPageInvisible(old) and onPageVisible(new) for the same
     * listener.
     */
    void onPageChanged(int oldPageIndex, int curPageIndex);

    void onPageJumped();

    void onPageVisible(int pageIndex);

    void onPageInvisible(int pageIndex);

    void onPageWillMove(int index, int dstIndex);

    void onPageMoved(boolean success, int index, int dstIndex);

    void onPagesWillInsert(int dstIndex, int[] range);

    void onPagesInserted(boolean success, int dstIndex, int[] range);

    void onPagesWillRemove(int[] pageIndexes);

    void onPagesRemoved(boolean success, int[] pageIndexes);

    void onPagesWillRotate(int[] pageIndexes, int rotation);

    void onPagesRotated(boolean success, int[] pageIndexes, int rotation);
}
