/*
 * Draws a translucent black backdrop, a dim full ring, a green arc for the progress and a centred
 * white label. The setters store state and request a redraw, and onDraw derives all geometry from
 * the current size.
 */
package com.dorlavio.szjc.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A download progress ring with its percentage, or a short state text ("等待中") in its place.
 */
public class ProgressView extends View {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private int progress;
    private String text;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = getResources().getDisplayMetrics().density;
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(3 * d);
        label.setColor(Color.WHITE);
        label.setTextSize(11 * d);
        label.setTextAlign(Paint.Align.CENTER);
    }

    /** Shows the percentage (0..100). */
    public void setProgress(int progress) {
        // Clamped, so 150 shows as 100 and -5 as 0. Any text label is dropped so that the
        // percentage shows.
        this.progress = Math.max(0, Math.min(100, progress));
        this.text = null;
        invalidate();
    }

    /** Shows the text instead of the percentage. */
    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    /** The progress, labelled with the text, or with the percentage when the text is null. */
    public void setProgressWithText(int progress, String text) {
        setProgress(progress);
        // Set after setProgress, which clears the text; the redraw that setProgress requested runs
        // later and sees this text.
        this.text = text;
    }

    private String getText() {
        return text != null ? text : progress + "%";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = ring.getStrokeWidth();
        // The ring is inset by its stroke width and kept square. Example: a 60x40 px view at
        // density 2 has stroke 6, size 40 - 12 = 28 and box (16, 6, 44, 34).
        float size = Math.min(getWidth(), getHeight()) - 2 * pad;
        box.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        canvas.drawColor(0x88000000);
        ring.setColor(0x55FFFFFF);
        canvas.drawArc(box, 0, 360, false, ring);
        ring.setColor(0xFF2EAD89);
        // Starts at the top (-90 degrees) and sweeps clockwise; progress 25 gives 90 degrees.
        canvas.drawArc(box, -90, 360f * progress / 100, false, ring);
        // Moving the baseline by half of descent + ascent (ascent is negative) centres the text
        // vertically.
        canvas.drawText(getText(), getWidth() / 2f, getHeight() / 2f - (label.descent() + label.ascent()) / 2, label);
    }
}
