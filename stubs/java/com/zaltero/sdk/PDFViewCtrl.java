// Stand-in for the PDF SDK's document view (the PDF renderer SDK is not served by any registry).
// A plain view that lets the reading code run: it opens a PDF file (page count and size from the
// file, see PDFDoc), shows the current page fitted into the view as a placeholder sheet with its
// page number, goes to a page and tells its page-event listeners. Page content is not rendered.
//
// Coordinates: "PDF" is page space in points (y up); "page view" is the fitted page with its
// top-left corner at (0, 0); "display view" is this view's own coordinates.
package com.zaltero.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zaltero.sdk.common.Renderer;
import com.zaltero.sdk.pdf.PDFDoc;
import com.zaltero.sdk.pdf.PDFPage;

import java.util.ArrayList;
import java.util.List;

public class PDFViewCtrl extends FrameLayout {

    /** Told when the current page changes. */
    public interface IPageEventListener {
        void onPageChanged(int oldPageIndex, int curPageIndex);
    }

    /** The UI kit that extends this view (tool handlers, toolbars); the stand-in keeps none. */
    public interface UIExtensionsManager {
    }

    private final List<IPageEventListener> pageListeners = new ArrayList<>();
    private PDFDoc doc;
    private int currentPage;
    private float pageWidth = 1;
    private float pageHeight = 1;

    public PDFViewCtrl(Context context) {
        this(context, null);
    }

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
    }

    /** Opens the PDF file at path (the password is not checked) and shows its first page. */
    public void openDoc(String path, byte[] password) throws PDFException {
        PDFDoc opened = new PDFDoc(path);
        PDFPage first = opened.getPage(0);
        pageWidth = first.getWidth();
        pageHeight = first.getHeight();
        doc = opened;
        currentPage = 0;
        invalidate();
    }

    public void closeDoc() {
        doc = null;
        currentPage = 0;
        invalidate();
    }

    public PDFDoc getDoc() {
        return doc;
    }

    public int getPageCount() {
        return doc == null ? 0 : doc.getPageCount();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public boolean gotoPage(int pageIndex) {
        if (doc == null || pageIndex < 0 || pageIndex >= doc.getPageCount()) {
            return false;
        }
        int old = currentPage;
        if (old != pageIndex) {
            currentPage = pageIndex;
            invalidate();
            for (IPageEventListener l : new ArrayList<>(pageListeners)) {
                l.onPageChanged(old, pageIndex);
            }
        }
        return true;
    }

    public boolean gotoNextPage() {
        return gotoPage(currentPage + 1);
    }

    public boolean gotoPrevPage() {
        return gotoPage(currentPage - 1);
    }

    public void registerPageEventListener(IPageEventListener listener) {
        if (listener != null && !pageListeners.contains(listener)) {
            pageListeners.add(listener);
        }
    }

    public void unregisterPageEventListener(IPageEventListener listener) {
        pageListeners.remove(listener);
    }

    /** The page fitted into this view and centred, in display-view coordinates (every page alike). */
    public Rect getPageViewRect(int pageIndex) {
        int w = getWidth();
        int h = getHeight();
        float scale = Math.min(w / pageWidth, h / pageHeight);
        int pw = Math.round(pageWidth * scale);
        int ph = Math.round(pageHeight * scale);
        int left = (w - pw) / 2;
        int top = (h - ph) / 2;
        return new Rect(left, top, left + pw, top + ph);
    }

    private float scale(int pageIndex) {
        Rect r = getPageViewRect(pageIndex);
        return r.width() / pageWidth;
    }

    public void convertPdfPtToPageViewPt(PointF pdfPt, PointF pageViewPt, int pageIndex) {
        float s = scale(pageIndex);
        pageViewPt.set(pdfPt.x * s, (pageHeight - pdfPt.y) * s);
    }

    public void convertPageViewPtToPdfPt(PointF pageViewPt, PointF pdfPt, int pageIndex) {
        float s = scale(pageIndex);
        pdfPt.set(pageViewPt.x / s, pageHeight - pageViewPt.y / s);
    }

    public void convertPageViewPtToDisplayViewPt(PointF pageViewPt, PointF displayViewPt, int pageIndex) {
        Rect r = getPageViewRect(pageIndex);
        displayViewPt.set(pageViewPt.x + r.left, pageViewPt.y + r.top);
    }

    public void convertDisplayViewPtToPageViewPt(PointF displayViewPt, PointF pageViewPt, int pageIndex) {
        Rect r = getPageViewRect(pageIndex);
        pageViewPt.set(displayViewPt.x - r.left, displayViewPt.y - r.top);
    }

    public void convertPdfRectToPageViewRect(RectF pdfRect, RectF pageViewRect, int pageIndex) {
        float s = scale(pageIndex);
        pageViewRect.set(pdfRect.left * s, (pageHeight - pdfRect.top) * s,
                pdfRect.right * s, (pageHeight - pdfRect.bottom) * s);
        pageViewRect.sort();
    }

    public void convertPageViewRectToPdfRect(RectF pageViewRect, RectF pdfRect, int pageIndex) {
        float s = scale(pageIndex);
        pdfRect.set(pageViewRect.left / s, pageHeight - pageViewRect.top / s,
                pageViewRect.right / s, pageHeight - pageViewRect.bottom / s);
    }

    public void convertPageViewRectToDisplayViewRect(RectF pageViewRect, RectF displayViewRect, int pageIndex) {
        Rect r = getPageViewRect(pageIndex);
        displayViewRect.set(pageViewRect);
        displayViewRect.offset(r.left, r.top);
    }

    public void convertDisplayViewRectToPageViewRect(RectF displayViewRect, RectF pageViewRect, int pageIndex) {
        Rect r = getPageViewRect(pageIndex);
        pageViewRect.set(displayViewRect);
        pageViewRect.offset(-r.left, -r.top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (doc != null) {
            Renderer.drawPlaceholder(canvas, new RectF(getPageViewRect(currentPage)), currentPage + 1);
        }
    }
}
