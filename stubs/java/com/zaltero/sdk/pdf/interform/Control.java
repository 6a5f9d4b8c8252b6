// Stand-in for the PDF SDK's form control (the PDF renderer SDK is not served by any registry).
package com.zaltero.sdk.pdf.interform;

import com.zaltero.sdk.PDFException;

public class Control {
    private final Field field;

    public Control(Field field) {
        this.field = field;
    }

    public Field getField() throws PDFException {
        return field;
    }
}
