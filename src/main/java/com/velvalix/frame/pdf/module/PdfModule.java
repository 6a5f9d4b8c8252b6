/*
 * Plug-in contract for the PDF view: the control and its UI extensions manager come in through
 * setters, and loading or unloading reports success.
 */
package com.velvalix.frame.pdf.module;

import com.zaltero.sdk.PDFViewCtrl;

/**
 * A module that plugs into the PDF view.
 */
public interface PdfModule {
    String getName();

    boolean loadModule();

    boolean unloadModule();

    void setPdfViewCtrl(PDFViewCtrl pdfViewCtrl);

    void setUIExtensionsManager(PDFViewCtrl.UIExtensionsManager uiExtensionsManager);
}
