// Stand-in for the PDF SDK's form widget annotation (the PDF renderer SDK is not served by any
// registry): an annotation bound to a form control.
package com.zaltero.sdk.pdf.annots;

import com.zaltero.sdk.PDFException;
import com.zaltero.sdk.common.fxcrt.RectF;
import com.zaltero.sdk.pdf.PDFPage;
import com.zaltero.sdk.pdf.interform.Control;
import com.zaltero.sdk.pdf.interform.Field;

public class Widget extends Annot {
    private final Control control;

    public Widget(PDFPage page, RectF rect, Control control) {
        super(page, e_Widget, rect);
        this.control = control;
    }

    public Control getControl() throws PDFException {
        return control;
    }

    public Field getField() throws PDFException {
        return control == null ? null : control.getField();
    }
}
