/*
 * Lazily created singleton holding a list of page views, one per reader screen, newest last. init
 * creates a view and adds it; every other call acts on the top live view found by getPageView and
 * does nothing when there is none. close and destroy take that view out, so the next call reaches
 * the screen below.
 */
package com.velvalix.frame.pdf;

import android.app.Activity;
import android.view.ViewGroup;

import com.velvalix.frame.pdf.listener.PdfEventListener;
import com.velvalix.frame.pdf.model.DocumentSource;
import com.velvalix.frame.pdf.view.PdfPageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the readers of the open reading screens: init (or attach) puts a new page view into a
 * screen's container, and the others act on the reader of the screen on top.
 */
public class ReaderManager {
    private static ReaderManager instance;

    /**
     * Oldest first; entries leave only when getPageView finds their activity destroyed or close
     * removes them.
     */
    private final List<PdfPageView> readers = new ArrayList<>();

    /**
     * Synchronized so concurrent first calls still end up sharing one instance.
     */
    public static synchronized ReaderManager getInstance() {
        if (instance == null) {
            instance = new ReaderManager();
        }
        return instance;
    }

    /** Creates the reader for activity and puts it under the other views of container. */
    public void init(Activity activity, ViewGroup container) {
        PdfPageView reader = new PdfPageView(activity);
        // Index 0 places the reader beneath the container's existing children, which stay drawn
        // above it.
        container.addView(reader, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        readers.add(reader);
    }

    public void attach(Activity activity, ViewGroup container) {
        init(activity, container);
    }

    /** The reader of the screen on top (readers of destroyed screens are dropped), or null. */
    public PdfPageView getPageView() {
        // Walks from newest to oldest, removing destroyed entries on the way; counting down keeps
        // the lower indexes valid after a removal. A view whose context is not an Activity is
        // never dropped here.
        for (int i = readers.size() - 1; i >= 0; i--) {
            PdfPageView reader = readers.get(i);
            if (reader.getContext() instanceof Activity && ((Activity) reader.getContext()).isDestroyed()) {
                readers.remove(i);
            } else {
                return reader;
            }
        }
        return null;
    }

    public PdfPageView getReader() {
        return getPageView();
    }

    public PdfPageView getCurrentView() {
        return getPageView();
    }

    /** The reader, for its current page (getPageIndex). */
    public PdfPageView getCurrentPage() {
        return getPageView();
    }

    /** The reader, for its page navigation (gotoPage, getCurrentPage). */
    public PdfPageView getPageController() {
        return getPageView();
    }

    /** The reader, for its annotation selection (setListener). */
    public PdfPageView getController() {
        return getPageView();
    }

    public void openDocument(DocumentSource source) {
        PdfPageView reader = getPageView();
        if (reader != null) {
            reader.openDocument(source);
        }
    }

    public void open(DocumentSource source) {
        openDocument(source);
    }

    public void addListener(PdfEventListener listener) {
        PdfPageView reader = getPageView();
        if (reader != null) {
            reader.addPdfEventListener(listener);
        }
    }

    public void addPdfListener(PdfEventListener listener) {
        addListener(listener);
    }

    public void dismissDialogs() {
        PdfPageView reader = getPageView();
        if (reader != null) {
            reader.dismissDialogs();
        }
    }

    /** Closes the document of the reader on top and drops that reader. */
    public void close() {
        PdfPageView reader = getPageView();
        if (reader != null) {
            // The document is closed while the reader is still listed, so listeners of
            // onDocumentClosed still reach it through getPageView.
            reader.closeDocument();
            readers.remove(reader);
        }
    }

    /** As close, and the reader's listeners are let go. */
    public void destroy() {
        // Looked up before close drops it; afterwards getPageView would give the screen below.
        PdfPageView reader = getPageView();
        close();
        if (reader != null) {
            reader.removePdfEventListeners();
        }
    }
}
