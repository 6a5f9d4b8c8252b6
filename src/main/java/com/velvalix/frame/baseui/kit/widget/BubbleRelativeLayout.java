/*
 * Draws a speech-bubble background behind a RelativeLayout's children: a rounded rectangle inset
 * by padding on every side, plus a triangular arrow on one edge. initialize reads sizes and colors
 * from attributes, prepares a shadow paint and a white fill paint, and builds the arrow once at
 * the origin. Each onDraw joins body and arrow into one path, using getArrowMatrix to place the
 * arrow. It draws that path with the shadow paint, then again in white, slightly shrunk.
 */
package com.velvalix.frame.baseui.kit.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velvalix.frame.baseui.R;

public class BubbleRelativeLayout extends RelativeLayout {

    /**
     * Each bubble keeps the values read from its own layout's attributes.
     */
    public int padding = 30, halfLegBase = 30;
    public float strokeWidth=2.0f;
    public float cornerRadius = 8f;
    public int shadowColor = Color.argb(100, 0, 0, 0);
    /**
     * Distance from the start of the edge to the arrow tip, 30 + 30 = 60 by default; initialize
     * recomputes it because this initializer only sees the default sizes.
     */
    public float arrowMargin = padding + halfLegBase;
    private Paint fillPaint = null;
    private final Path bubblePath = new Path();
    private final Path arrowPath = new Path();
    private final Paint shadowPaint = new Paint(Paint.DITHER_FLAG);

    private float minMargin = 0.75f;
    private ArrowSide arrowSide = ArrowSide.LEFT;
    public enum ArrowSide {
        TOP, LEFT, RIGHT, BOTTOM, NONE
    }

    public BubbleRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A ViewGroup skips onDraw unless this is cleared, and onDraw draws the bubble.
        setWillNotDraw(false);


        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.BubbleRelativeLayout);

            try {
                padding = array.getDimensionPixelSize(R.styleable.BubbleRelativeLayout_bubble_padding, padding);
                shadowColor = array.getInt(R.styleable.BubbleRelativeLayout_bubble_shadow_color, shadowColor);
                halfLegBase = array.getDimensionPixelSize(R.styleable.BubbleRelativeLayout_half_base_ofLeg, halfLegBase);
                arrowMargin = padding + halfLegBase;
                // Read with getFloat, so unlike padding these are not converted by display
                // density.
                strokeWidth = array.getFloat(R.styleable.BubbleRelativeLayout_bubble_stroke_width, strokeWidth);
                cornerRadius = array.getFloat(R.styleable.BubbleRelativeLayout_bubble_corner_radius, cornerRadius);
            } finally {
                if (array != null) {
                    array.recycle();
                }
            }
        }

        shadowPaint.setColor(shadowColor);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setStrokeCap(Paint.Cap.BUTT);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setStrokeWidth(strokeWidth);
        shadowPaint.setStrokeJoin(Paint.Join.MITER);
        // Rounds every corner of the filled path by cornerRadius, the arrow's tip included.
        shadowPaint.setPathEffect(new CornerPathEffect(cornerRadius));
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)   // Only works for 3.0 or newer.
            this.setLayerType(LAYER_TYPE_SOFTWARE,shadowPaint); // Needed for shadow
        // Copied before setShadowLayer below, so the fill shares style and rounding but casts no
        // shadow; both gradient stops are white, giving a plain white fill.
        fillPaint = new Paint(shadowPaint);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setShader(new LinearGradient(100, 0, 100, 200, Color.WHITE, Color.WHITE, Shader.TileMode.CLAMP));
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)   // Only works for 3.0 or newer.
            this.setLayerType(LAYER_TYPE_SOFTWARE,fillPaint); // Needed for shadow
        // Blur radius 2, offset 2 right and 5 down.
        shadowPaint.setShadowLayer(2, 2, 5, shadowColor);

        // Built once here, after padding is final, because the arrow's size comes from padding.
        buildArrowPath();
        setPadding(padding, padding, padding, padding);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * step 1:
     * (0,0) +-----------+(1.5p, -p/1.5) - +->
     *
     *
     * 	   +
     * 	   |
      *  |
     *  v
    step 2:
     *       + (0,0)
     *      / \
     *     /   \
     * 	(1.5p, p/1.5) +   -  +
     */
    private void buildArrowPath() {
        // With padding 30 the points are (0,0), (45,-20) and (45,20): a left-pointing tip at the
        // origin with a 40-pixel base at x 45.
        arrowPath.moveTo(0, 0);
        arrowPath.lineTo(1.5f * padding, -padding / 1.5f);
        arrowPath.lineTo(1.5f * padding, padding / 1.5f);
        arrowPath.close();
    }

    private Matrix getArrowMatrix(float width, float height) {
        float margin = Math.max(minMargin, arrowMargin);
        float leftMargin = width;
        float topMargin = height;
        Matrix matrix = new Matrix();
        // Each case rotates about the tip at the origin, then moves the tip to its edge. For LEFT
        // on a 400x300 canvas with arrowMargin 60: top = min(60, 240) = 60 and left = 0, so the
        // tip is at (0,60) and the base spans y 40 to 80 at x 45, reaching into the body that
        // starts at x 30.
        switch (arrowSide) {
            case TOP:
                leftMargin = Math.min(margin, width - arrowMargin);
                matrix.postRotate(90);
                topMargin = 0;
                break;
            // leftMargin keeps its starting value, the full width, so the rotated tip touches the
            // right edge; BOTTOM likewise keeps topMargin at the full height.
            case RIGHT:
                topMargin = Math.min(margin, height - arrowMargin);
                matrix.postRotate(180);
                break;
            case BOTTOM:
                leftMargin = Math.min(margin, width - arrowMargin);
                matrix.postRotate(270);
                break;
            case LEFT:
            // NONE also takes this branch, so it draws a left arrow.
            default:
                topMargin = Math.min(margin, height - arrowMargin);
                leftMargin = 0;
                break;
        }
        matrix.postTranslate(leftMargin, topMargin);
        return matrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float canvasWidth = canvas.getWidth();
        float canvasHeight = canvas.getHeight();

        bubblePath.rewind();
        bubblePath.addRoundRect(new RectF(padding, padding, canvasWidth - padding, canvasHeight - padding), cornerRadius, cornerRadius, Path.Direction.CW);
        bubblePath.addPath(arrowPath, getArrowMatrix(canvasWidth, canvasHeight));
        canvas.drawPath(bubblePath, shadowPaint);

        // Shrinks about the center by the stroke width, e.g. 400 wide with stroke 2 scales by
        // 0.995, so the white fill leaves about a 1-pixel rim of the shadow-colored shape.
        canvas.scale((canvasWidth - strokeWidth) / canvasWidth, (canvasHeight - strokeWidth) / canvasHeight, canvasWidth / 2, canvasHeight / 2);
        canvas.drawPath(bubblePath, fillPaint);
    }

}
