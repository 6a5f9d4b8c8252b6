/*
 * Works out where a resource icon may go in display coordinates. clampToRect pulls a point into
 * the page rect, and findAnnotRect finds the display rect of an existing annotation under a point.
 * adjustPoint moves the point beside a clashing rect and asks findAnnotRect again, recursing until
 * no annotation is hit or MAX_TRIES is reached. Page rects are first sorted into copies, so
 * callers may pass PDF-space rects whose top lies below their bottom.
 */
package com.dorlavio.szjc.sdk.read.utils;

import android.graphics.PointF;
import android.graphics.RectF;

import com.velvalix.frame.pdf.ReaderManager;
import com.velvalix.frame.pdf.view.PdfPageView;
import com.zaltero.sdk.PDFException;
import com.zaltero.sdk.pdf.PDFPage;
import com.zaltero.sdk.pdf.annots.Annot;

/**
 * Placing a resource icon on a page in display coordinates: keep the point inside the page and
 * off the icons already there.
 */
public class AnnotRectUtil {
    /** How many places adjustPoint tries before it gives up and keeps the last one. */
    private static final int MAX_TRIES = 20;

    /** The point moved inside rect, which may come with top below bottom (page space). */
    public static PointF clampToRect(RectF pageRect, PointF point) {
        // Example: rect (0, 800, 600, 0) sorts to top 0 and bottom 800, and point (650, -10) then
        // clamps to (600, 0).
        RectF rect = sorted(pageRect);
        return new PointF(Math.max(rect.left, Math.min(rect.right, point.x)),
                Math.max(rect.top, Math.min(rect.bottom, point.y)));
    }

    public static PointF clampPoint(RectF rect, PointF point) {
        return clampToRect(rect, point);
    }

    public static PointF toAnnotPoint(RectF rect, PointF point) {
        return clampToRect(rect, point);
    }

    /** The display rect of the first of the page's count annotations under point, or null. */
    public static RectF findAnnotRect(PointF point, PDFPage page, int count) {
        // Annotations are measured on the reader's current page view; when there is none, nothing
        // can be converted and null is returned.
        PdfPageView view = ReaderManager.getInstance().getPageView();
        if (view == null) {
            return null;
        }
        try {
            int pageIndex = page.getIndex();
            // Scans at most count annotations and never more than the page holds. getAnnotRect
            // gives PDF space, which pdfRectToDisplay maps into this page's display space before
            // the hit test.
            for (int i = 0; i < count && i < page.getAnnotCount(); i++) {
                Annot annot = page.getAnnot(i);
                RectF rect = view.pdfRectToDisplay(view.getAnnotRect(annot), pageIndex);
                if (rect.contains(point.x, point.y)) {
                    return rect;
                }
            }
        } catch (PDFException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A point next to the clashing icon: right of it, or at the start of the row below when the
     * page ends there, again until it hits no icon (tries counts the attempts made so far).
     */
    public static PointF adjustPoint(RectF clash, PDFPage page, RectF anyRect, int tries) {
        RectF pageRect = sorted(anyRect);
        float w = clash.width();
        float h = clash.height();
        // The new centre sits half an icon width plus one past the clash's right edge, so an icon
        // of the same size does not overlap it: a clash spanning 100..140 (w 40) gives x 161, so
        // the new icon spans 141..181.
        PointF next = new PointF(clash.right + w / 2 + 1, clash.centerY());
        // Wrapping starts the next row at the page's left edge, half a height plus one below the
        // clash, and goes back to the top row when that row would leave the page.
        if (next.x > pageRect.right - w / 2) {
            next.set(pageRect.left + w / 2, clash.bottom + h / 2 + 1);
            if (next.y > pageRect.bottom - h / 2) {
                next.y = pageRect.top + h / 2;
            }
        }
        try {
            RectF again = findAnnotRect(next, page, page.getAnnotCount());
            // Each further clash recurses with tries + 1. Once tries reaches MAX_TRIES the latest
            // point is returned even if it still overlaps, and a PDFException also returns it.
            if (again != null && tries < MAX_TRIES) {
                return adjustPoint(again, page, pageRect, tries + 1);
            }
        } catch (PDFException e) {
            e.printStackTrace();
        }
        return next;
    }

    /**
     * Sorting a copy leaves the caller's rect untouched.
     */
    private static RectF sorted(RectF rect) {
        RectF copy = new RectF(rect);
        copy.sort();
        return copy;
    }

    public static PointF adjustRect(RectF clash, PDFPage page, RectF pageRect, int tries) {
        return adjustPoint(clash, page, pageRect, tries);
    }

    public static PointF clampAnnotPoint(RectF clash, PDFPage page, RectF pageRect, int tries) {
        return adjustPoint(clash, page, pageRect, tries);
    }
}
