// Stand-in for the PDF SDK's page (the PDF renderer SDK is not served by any registry).
// Holds the page's index and size and the annotations added to it while the document is open.
package com.zaltero.sdk.pdf;

import com.zaltero.sdk.PDFException;
import com.zaltero.sdk.common.Progressive;
import com.zaltero.sdk.common.fxcrt.Matrix2D;
import com.zaltero.sdk.common.fxcrt.RectF;
import com.zaltero.sdk.pdf.annots.Annot;

import java.util.ArrayList;
import java.util.List;

public class PDFPage {
    private final PDFDoc doc;
    private final int index;
    private final float width;
    private final float height;
    private final List<Annot> annots = new ArrayList<>();
    private volatile boolean parsed;

    PDFPage(PDFDoc doc, int index, float width, float height) {
        this.doc = doc;
        this.index = index;
        this.width = width;
        this.height = height;
    }

    public int getIndex() throws PDFException {
        return index;
    }

    public float getWidth() throws PDFException {
        return width;
    }

    public float getHeight() throws PDFException {
        return height;
    }

    public boolean hasTransparency() throws PDFException {
        return false;
    }

    public boolean isParsed() throws PDFException {
        return parsed;
    }

    public Progressive startParse(int flags, Object pause, boolean reparse) throws PDFException {
        return new Progressive(new Runnable() {
            @Override
            public void run() {
                parsed = true;
            }
        });
    }

    /**
     * The matrix that maps this page into the device rectangle (left, top, width, height),
     * rotated by rotate * 90 degrees clockwise. PDF space has y upwards, device space downwards.
     */
    public Matrix2D getDisplayMatrix(int left, int top, int width, int height, int rotate) throws PDFException {
        float sx = width / this.width;
        float sy = height / this.height;
        float rx = width / this.height;
        float ry = height / this.width;
        switch (rotate & 3) {
            case 1:
                return new Matrix2D(0, ry, rx, 0, left, top);
            case 2:
                return new Matrix2D(-sx, 0, 0, sy, left + width, top);
            case 3:
                return new Matrix2D(0, -ry, -rx, 0, left + width, top + height);
            default:
                return new Matrix2D(sx, 0, 0, -sy, left, top + height);
        }
    }

    public synchronized int getAnnotCount() throws PDFException {
        return annots.size();
    }

    public synchronized Annot getAnnot(int index) throws PDFException {
        if (index < 0 || index >= annots.size()) {
            throw new PDFException(PDFException.e_ErrParam, "annotation index out of range: " + index);
        }
        return annots.get(index);
    }

    /** Adds an annotation of the given type (Annot.e_Note, ...) at rect, in PDF page space. */
    public synchronized Annot addAnnot(int type, RectF rect) throws PDFException {
        if (rect == null) {
            throw new PDFException(PDFException.e_ErrParam, "no rectangle");
        }
        Annot annot = new Annot(this, type, rect);
        annots.add(annot);
        return annot;
    }

    public synchronized boolean removeAnnot(Annot annot) throws PDFException {
        return annots.remove(annot);
    }

    public void delete() {
    }
}
