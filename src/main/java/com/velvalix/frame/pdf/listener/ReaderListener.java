/*
 * The close defaults form a chain ending in an empty finishActivity, so a screen overrides
 * whichever name it uses and closeReader reaches it. dismissDialogs goes through the ReaderManager
 * singleton to the top reader, whichever screen calls it.
 */
package com.velvalix.frame.pdf.listener;

import com.velvalix.frame.pdf.ReaderManager;

/**
 * The screen that hosts the reader. The reader asks it to close with closeReader; screens name
 * that callback closeReader, closeActivity or finishActivity.
 */
public interface ReaderListener {
    default void closeReader() {
        closeActivity();
    }

    default void closeActivity() {
        finishActivity();
    }

    default void finishActivity() {
    }

    /** Closes the dialogs and popups the reader has open (e.g. its progress while opening). */
    default void dismissDialogs() {
        ReaderManager.getInstance().dismissDialogs();
    }
}
