/*
 * Draws progress from 0 to 100 as a thick blue line up to the reached point, then the percent
 * label, then a thin grey line for the rest. Sizes are set in dp at construction, and the view's
 * height follows the label font.
 */
package com.dorlavio.szjc.subject.tools.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A horizontal progress bar with the percentage written at the end of the reached part. */
public class STNumberProgressBar extends View {

    private final Paint reached = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreached = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public STNumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        reached.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        reached.setStrokeWidth(3 * dp);
        unreached.setColor(Color.rgb(0xCC, 0xCC, 0xCC));
        unreached.setStrokeWidth(2 * dp);
        text.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        text.setTextSize(12 * dp);
    }


    public void setProgress(int progress) {
        // Clamped to 0..100, e.g. 140 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is one line of label text plus the vertical padding. The width takes whatever
        // the parent offers.
        int height = (int) (text.getFontSpacing() + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String label = progress + "%";
        float gap = text.getTextSize() / 3;
        float labelWidth = text.measureText(label);
        float left = getPaddingLeft();
        // The track leaves room for the label and a gap on each side, so at 100 the label still
        // ends at the right padding. E.g. with width 300, no padding, label 30 and gap 4, the
        // track is 262 long and 50% ends at 131.
        float width = getWidth() - getPaddingRight() - left - labelWidth - 2 * gap;
        float y = getHeight() / 2f;
        float end = left + width * progress / 100f;
        if (progress > 0) {
            canvas.drawLine(left, y, end, y, reached);
        }
        canvas.drawText(label, end + gap, y - (text.descent() + text.ascent()) / 2, text);
        float rest = end + labelWidth + 2 * gap;
        if (rest < getWidth() - getPaddingRight()) {
            canvas.drawLine(rest, y, getWidth() - getPaddingRight(), y, unreached);
        }
    }
}
