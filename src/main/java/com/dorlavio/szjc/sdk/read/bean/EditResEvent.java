/*
 * Mutable event object pairing the tapped Annot with the PDFViewCtrl that shows it. Both fields
 * stay null until their setters run, and nothing here checks them.
 */
package com.dorlavio.szjc.sdk.read.bean;

import com.zaltero.sdk.PDFViewCtrl;
import com.zaltero.sdk.pdf.annots.Annot;

/**
 * Posted when a resource annotation on the page is tapped: the reader opens its resource.
 */
public class EditResEvent {
    private Annot annot;
    private PDFViewCtrl pdfViewCtrl;

    public Annot getAnnot() {
        return annot;
    }

    public void setAnnot(Annot annot) {
        this.annot = annot;
    }

    public PDFViewCtrl getPdfViewCtrl() {
        return pdfViewCtrl;
    }

    public void setPdfViewCtrl(PDFViewCtrl pdfViewCtrl) {
        this.pdfViewCtrl = pdfViewCtrl;
    }
}
