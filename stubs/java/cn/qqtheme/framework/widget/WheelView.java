// Stand-in for the wheel view of the WheelPicker library (cn.qqtheme.framework, not served by any
// registry). A small working wheel: a list of texts, the selected one in the middle between two
// divider lines; dragging or tapping a row selects another item and tells the listener at once.
// WheelView.a_2 is the divider setting under the name the app's code calls it by.
package cn.qqtheme.framework.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {

    public interface OnItemSelectListener {
        void onSelected(int index);
    }

    /** Divider setting: a(float) the share of the width left blank at each end, a(int) colour, b(int) alpha. */
    public static class a_2 {
        float ratio;
        int color = 0xFF83CDE6;
        int alpha = 220;

        public void a(float ratio) {
            this.ratio = ratio;
        }

        public void a(int color) {
            this.color = color;
        }

        public void b(int alpha) {
            this.alpha = alpha;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<String> items = new ArrayList<>();
    private a_2 divider = new a_2();
    private OnItemSelectListener listener;
    private int selected;
    private boolean cycleDisable;
    private boolean useWeight;
    private int gravity = Gravity.CENTER;
    private int textColor = Color.BLACK;
    private int selectedTextColor = Color.BLACK;
    private int visibleItemCount = 5;
    private float offset;
    private float downY;
    private float lastY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(16);
    }

    public void setItems(List<String> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        selected = Math.max(0, Math.min(selected, this.items.size() - 1));
        requestLayout();
        invalidate();
    }

    public void setSelectedIndex(int index) {
        if (index >= 0 && index < items.size()) {
            selected = index;
            offset = 0;
            invalidate();
        }
    }

    public int getSelectedIndex() {
        return selected;
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    public void setCycleDisable(boolean cycleDisable) {
        this.cycleDisable = cycleDisable;
    }

    /** With weight the wheel takes all the width it is given, else the width of its widest text. */
    public void setUseWeight(boolean useWeight) {
        this.useWeight = useWeight;
        requestLayout();
    }

    public void setDividerColor(int color) {
        divider.a(color);
        invalidate();
    }

    public void setDividerConfig(a_2 config) {
        divider = config == null ? new a_2() : config;
        invalidate();
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
    }

    public void setTextColor(int color) {
        setTextColor(color, color);
    }

    public void setTextColor(int selectedColor, int otherColor) {
        selectedTextColor = selectedColor;
        textColor = otherColor;
        invalidate();
    }

    /** Text size in sp. */
    public void setTextSize(int sp) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics()));
        requestLayout();
        invalidate();
    }

    /** An odd count, so that one row is in the middle. */
    public void setVisibleItemCount(int count) {
        visibleItemCount = Math.max(1, count | 1);
        requestLayout();
    }

    private float rowHeight() {
        return paint.getTextSize() * 2.2f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (String s : items) {
            widest = Math.max(widest, paint.measureText(s));
        }
        int wantW = (int) widest + getPaddingLeft() + getPaddingRight() + (int) paint.getTextSize() * 2;
        int wantH = (int) (rowHeight() * visibleItemCount) + getPaddingTop() + getPaddingBottom();
        int w = useWeight && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                ? MeasureSpec.getSize(widthMeasureSpec) : resolveSize(wantW, widthMeasureSpec);
        setMeasuredDimension(w, resolveSize(wantH, heightMeasureSpec));
    }

    private int indexAt(int shift) {
        int i = selected + shift;
        if (!cycleDisable && !items.isEmpty()) {
            i = ((i % items.size()) + items.size()) % items.size();
        }
        return i;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float row = rowHeight();
        float centerY = getHeight() / 2f;
        int half = visibleItemCount / 2 + 1;
        for (int shift = -half; shift <= half; shift++) {
            int i = indexAt(shift);
            if (i < 0 || i >= items.size()) {
                continue;
            }
            float y = centerY + shift * row + offset;
            paint.setColor(shift == 0 ? selectedTextColor : textColor);
            float x;
            int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (horizontal == Gravity.LEFT || horizontal == Gravity.START) {
                paint.setTextAlign(Paint.Align.LEFT);
                x = getPaddingLeft();
            } else if (horizontal == Gravity.RIGHT || horizontal == Gravity.END) {
                paint.setTextAlign(Paint.Align.RIGHT);
                x = getWidth() - getPaddingRight();
            } else {
                paint.setTextAlign(Paint.Align.CENTER);
                x = getWidth() / 2f;
            }
            canvas.drawText(items.get(i), x, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
        paint.setColor(divider.color);
        paint.setAlpha(divider.alpha);
        paint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        float inset = getWidth() * divider.ratio;
        canvas.drawLine(inset, centerY - row / 2, getWidth() - inset, centerY - row / 2, paint);
        canvas.drawLine(inset, centerY + row / 2, getWidth() - inset, centerY + row / 2, paint);
        paint.setAlpha(255);
    }

    /** Moves the selection by one row when the drag passes half a row; stops at the ends without cycling. */
    private void drag(float dy) {
        float row = rowHeight();
        offset += dy;
        while (offset > row / 2 && (indexAt(-1) >= 0)) {
            offset -= row;
            select(indexAt(-1));
        }
        while (offset < -row / 2 && (indexAt(1) < items.size())) {
            offset += row;
            select(indexAt(1));
        }
        offset = Math.max(-row / 2, Math.min(row / 2, offset));
        invalidate();
    }

    private void select(int index) {
        if (index != selected && index >= 0 && index < items.size()) {
            selected = index;
            if (listener != null) {
                listener.onSelected(index);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                drag(event.getY() - lastY);
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getY() - downY) < rowHeight() / 4) {
                    // a tap: the tapped row comes to the middle
                    int shift = Math.round((event.getY() - getHeight() / 2f) / rowHeight());
                    int i = indexAt(shift);
                    if (i >= 0 && i < items.size()) {
                        select(i);
                    }
                }
                offset = 0;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                offset = 0;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
