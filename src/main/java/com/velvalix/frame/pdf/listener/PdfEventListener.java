/*
 * Every method defaults to doing nothing, so subclasses override only what they need. Overriding
 * onDocumentWillSave or onDocumentClosed without calling super stops the forward to
 * onDocumentSaving or onDocumentClosing.
 */
package com.velvalix.frame.pdf.listener;

import com.velvalix.frame.pdf.model.DocumentSource;

/**
 * Document events. The reader calls onDocumentOpened, onDocumentWillSave, onDocumentSaved and
 * onDocumentClosed; onDocumentSaving and onDocumentClosing are the same events for listeners
 * that override those names.
 */
public abstract class PdfEventListener {
    public void onDocumentOpened(DocumentSource source) {
    }

    public void onDocumentWillSave(boolean success) {
        onDocumentSaving(success);
    }

    public void onDocumentSaving(boolean success) {
    }

    public void onDocumentSaved(DocumentSource source, String errorCode) {
    }

    public void onDocumentClosed(DocumentSource source) {
        onDocumentClosing(source);
    }

    public void onDocumentClosing(DocumentSource source) {
    }
}
