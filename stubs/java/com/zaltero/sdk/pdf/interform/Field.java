// Stand-in for the PDF SDK's form field (the PDF renderer SDK is not served by any registry):
// its type (0 unknown, 1 push button, 2 check box, ... 7 signature) and field flags.
package com.zaltero.sdk.pdf.interform;

import com.zaltero.sdk.PDFException;

public class Field {
    private final int type;
    private final int flags;

    public Field(int type, int flags) {
        this.type = type;
        this.flags = flags;
    }

    public int getType() throws PDFException {
        return type;
    }

    public int getFlags() throws PDFException {
        return flags;
    }
}
