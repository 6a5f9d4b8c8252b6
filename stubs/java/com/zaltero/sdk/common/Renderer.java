// Stand-in for the PDF SDK's page renderer (the PDF renderer SDK is not served by any registry).
// Page content is not rendered: each page is drawn as a plain placeholder, a white sheet with a
// grey frame and its page number, placed where the display matrix puts the page.
package com.zaltero.sdk.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.zaltero.sdk.PDFException;
import com.zaltero.sdk.common.fxcrt.Matrix2D;
import com.zaltero.sdk.pdf.PDFPage;

public class Renderer {
    private Bitmap bitmap;

    public Renderer(Bitmap bitmap, boolean rgbOrder) throws PDFException {
        if (bitmap == null) {
            throw new PDFException(PDFException.e_ErrParam, "no bitmap");
        }
        this.bitmap = bitmap;
    }

    public Progressive startRender(final PDFPage page, final Matrix2D matrix, Object pause) throws PDFException {
        if (bitmap == null || page == null || matrix == null) {
            throw new PDFException(PDFException.e_ErrParam, "renderer, page or matrix missing");
        }
        final Bitmap target = bitmap;
        final int number = page.getIndex() + 1;
        final android.graphics.RectF box = matrix.mapPageBox(page.getWidth(), page.getHeight());
        return new Progressive(new Runnable() {
            @Override
            public void run() {
                drawPlaceholder(new Canvas(target), box, number);
            }
        });
    }

    /** Draws a page placeholder: white sheet, grey frame, the page number in the middle. */
    public static void drawPlaceholder(Canvas canvas, android.graphics.RectF box, int pageNumber) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRect(box, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, box.width() / 200f));
        paint.setColor(Color.GRAY);
        canvas.drawRect(box, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.max(12f, Math.min(box.width(), box.height()) / 6f));
        float y = box.centerY() - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(String.valueOf(pageNumber), box.centerX(), y, paint);
    }

    public void delete() {
        bitmap = null;
    }
}
