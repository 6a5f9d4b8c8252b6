// Stand-in for the PDF SDK's annotation (the PDF renderer SDK is not served by any registry).
// An annotation added to a page in memory: its type, rectangle (PDF page space), content, flags.
package com.zaltero.sdk.pdf.annots;

import com.zaltero.sdk.PDFException;
import com.zaltero.sdk.common.fxcrt.RectF;
import com.zaltero.sdk.pdf.PDFPage;

public class Annot {
    public static final int e_Note = 1;
    public static final int e_Widget = 20;

    private final PDFPage page;
    private final int type;
    private final RectF rect;
    private String content = "";
    private final long flags = 0;

    public Annot(PDFPage page, int type, RectF rect) {
        this.page = page;
        this.type = type;
        this.rect = rect;
    }

    public boolean isEmpty() throws PDFException {
        return page == null;
    }

    public int getType() throws PDFException {
        return type;
    }

    public PDFPage getPage() throws PDFException {
        return page;
    }

    public RectF getRect() throws PDFException {
        return rect;
    }

    public String getContent() throws PDFException {
        return content;
    }

    public void setContent(String content) throws PDFException {
        this.content = content == null ? "" : content;
    }

    public long getFlags() throws PDFException {
        return flags;
    }
}
