/*
 * Draws a page-curl transition between page bitmaps and drives it from touch input and a Scroller
 * animation. Move events turn raw screen coordinates into view coordinates using the handler's
 * margins and pass them to updateCurlPosition. That method keeps the fold inside the page and
 * recomputes the shared fold points that every path and shadow method reads. onDraw then paints
 * three clipped layers: the flat part of the current page, the mirrored back of the curled corner,
 * and the next page showing through. On release a Scroller carries the corner to the finishing
 * edge, computeScroll feeds each step back into updateCurlPosition, and at the end it swaps in the
 * next page and asks the handler to hide this view.
 */
package com.dorlavio.szjc.sdk.read.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import com.zaltero.sdk.PDFViewCtrl;
import com.dorlavio.szjc.sdk.read.handler.PagingModule;
import com.scwang.smart.refresh.layout.util.SmartUtil;

/**
 * The view takes its size from constructor arguments and its two-page mode from
 * handler.isLandscape(); the lint suppression covers the missing standard View constructors.
 */
@SuppressLint("ViewConstructor")
public class PageCurlView extends View {

    private PDFViewCtrl pdfViewCtrl;

    private int viewWidth;
    private int viewHeight;

    /**
     * Current drag position in view coordinates; (-1, -1) is the idle marker tested by onDraw and
     * set by onMeasure and resetTouch. Clamping code may move it away from the raw finger
     * position.
     */
    private PointF touchPoint;
    /**
     * Corner being curled: (pageWidth, pageHeight) for STYLE_LOWER_RIGHT, otherwise (0,
     * pageHeight).
     */
    private PointF pageCorner;
    private PointF midPoint;

    /**
     * Where the perpendicular bisector of the touch-to-corner segment meets the corner's bottom
     * edge and its side edge; these serve as the control points of the two quadratic fold curves.
     */
    private PointF horizontalFoldPoint;
    private PointF verticalFoldPoint;

    /**
     * Start points of the two fold curves, each half again as far from the corner as the matching
     * fold point above.
     */
    private PointF bottomFoldPoint;
    private PointF rightFoldPoint;

    /**
     * Points where the lines from the touch to each fold point cross the line from bottomFoldPoint
     * to rightFoldPoint; they end the two curves.
     */
    private PointF controlPointA;
    private PointF controlPointB;

    /**
     * Points at t = 0.5 on the two quadratic curves, used for the fold shadows and the flap
     * outline.
     */
    private PointF bottomTip;
    private PointF rightTip;

    /**
     * Anchor of the fold shadows, set from the touch point either by the two-page branch of
     * updateCurlPosition or, for single pages, by drawFoldShadow itself.
     */
    PointF cornerPoint = new PointF();

    private Paint paint;
    private Path pathA;
    private Path pathB;
    private Path pathC;

    private int pageWidth;
    private int pageHeight;

    /**
     * Only the strings STYLE_LOWER_RIGHT and STYLE_LOWER_LEFT are acted on; any other value leaves
     * moves unhandled and starts no animation.
     */
    public String cornerStyle;

    private Scroller scroller;
    private Matrix matrix;

    /**
     * Distances from bottomTip and rightTip to the fold lines through the touch point; half of
     * each sets the width of the fold shadows.
     */
    float foldWidth = 0f;
    float foldWidthVertical = 0f;

    private boolean isDoublePage;

    private PagingModule handler;

    /**
     * Row-major 3x3 values for the back-page matrix; drawBackPage overwrites only indices 0, 1, 3
     * and 4, so the translation slots stay zero and the last row stays (0, 0, 1).
     */
    private float[] matrixValues = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 1.0f};

    /**
     * Images drawn in onDraw: the page being turned, the page revealed under it, and the image
     * mirrored onto the back of the curl.
     */
    private Bitmap currentPage;
    private Bitmap nextPage;
    private Bitmap backPage;

    protected float dragOffset = 0;
    private GradientDrawable topFoldShadow;
    private GradientDrawable leftFoldShadow;
    private GradientDrawable bottomFoldShadow;
    private GradientDrawable rightFoldShadow;
    private GradientDrawable backShadow;
    private GradientDrawable nextShadowPositive;
    private GradientDrawable nextShadowNegative;
    private GradientDrawable backFoldShadowPositive;
    private GradientDrawable backFoldShadowNegative;

    /**
     * True when the lower-left corner is curled; move events set it from cornerStyle and it is
     * kept through the release animation. It picks the mirrored variant of every path and shadow.
     */
    private boolean isLeftFold = false;

    /**
     * pageWidth and pageHeight stay zero until onMeasure runs, so any geometry computed before the
     * first measure pass works on a zero-sized page.
     */
    public PageCurlView(Context context, int width, int height, PagingModule handler) {
        super(context);
        this.handler = handler;
        this.pdfViewCtrl = handler.pdfViewCtrl;
        viewHeight = height;
        viewWidth = width;
        isDoublePage = handler.isLandscape();
        initView(context);
    }


    private void initView(Context context) {
        touchPoint = new PointF();
        pageCorner = new PointF();
        midPoint = new PointF();

        horizontalFoldPoint = new PointF();
        verticalFoldPoint = new PointF();

        bottomFoldPoint = new PointF();
        rightFoldPoint = new PointF();

        controlPointA = new PointF();
        controlPointB = new PointF();

        bottomTip = new PointF();
        rightTip = new PointF();

        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setTextSize(25f);
        paint.setStyle(Paint.Style.STROKE);

        pathA = new Path();
        pathB = new Path();
        pathC = new Path();

        cornerStyle = "STYLE_LOWER_RIGHT";

        // The linear interpolator makes the release animation move the corner at constant speed.
        scroller = new Scroller(context, new LinearInterpolator());

        matrix = new Matrix();
        initShadows();
        createBitmaps();
    }


    /**
     * Placeholder bitmaps so drawing works before real pages arrive; the setters replace all three
     * with copies.
     */
    public void createBitmaps() {
        currentPage = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);

        nextPage = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);

        // The back image is 200 px larger in each dimension than the view.
        backPage = Bitmap.createBitmap(viewWidth + 200, viewHeight + 200, Bitmap.Config.RGB_565);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measure specs are ignored: the view is always the size passed to the constructor, and
        // the page size is taken from it here.
        setMeasuredDimension(viewWidth, viewHeight);
        pageWidth = viewWidth;
        pageHeight = viewHeight;
        // Resetting to the idle marker makes the first draw after each measure show the flat
        // current page.
        touchPoint.x = -1;
        touchPoint.y = -1;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);

        // Idle: only the full current page is drawn. Otherwise the three layers are drawn in this
        // order, each building pathA again from the same geometry so the clips match across
        // layers.
        if ((touchPoint.x == -1) && (touchPoint.y == -1)) {
            drawCurrentPage(canvas, getPathDefault());
        } else {
            drawCurrentPage(canvas, getPathAFromLowerRight());
            drawBackPage(canvas, getPathAFromLowerRight());
            drawNextPage(canvas, getPathAFromLowerRight());
        }
    }

    /**
     * Last x passed to updateCurlPosition before any clamping; startFlipAnimationRight uses it to
     * aim the release animation.
     */
    private float lastTouchX = 0f;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // ACTION_DOWN falls through to the final return true, which is what makes Android
            // deliver the rest of the gesture to this view.
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_MOVE:
                // touchPoint briefly holds raw screen coordinates; updateCurlPosition overwrites
                // it with the margin-adjusted values.
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                touchPoint.x = x;
                touchPoint.y = y;

                if (isDoublePage) {
                    // Raw coordinates become view coordinates by subtracting the handler's
                    // margins; in single-page mode the horizontal margin is not subtracted.
                    updateCurlPosition(event.getRawX() - handler.getHorizontalMargin(), event.getRawY() - handler.getVerticalMargin(), cornerStyle);
                } else {
                    updateCurlPosition(event.getRawX(), event.getRawY() - handler.getVerticalMargin(), cornerStyle);
                }
                // The fold side follows cornerStyle; an unknown style returns false without a
                // redraw request.
                switch (cornerStyle) {
                    case "STYLE_LOWER_RIGHT":
                        isLeftFold = false;
                        postInvalidate();
                        return true;
                    case "STYLE_LOWER_LEFT":
                        isLeftFold = true;
                        postInvalidate();
                        return true;
                    default:
                        return false;
                }

            case MotionEvent.ACTION_UP:
                // Release starts the finishing animation; computeScroll then drives the curl frame
                // by frame.
                if (cornerStyle.equals("STYLE_LOWER_RIGHT")) {
                    startFlipAnimationRight();
                } else if (cornerStyle.equals("STYLE_LOWER_LEFT")) {
                    startFlipAnimationLeft();
                }
                break;
            default:
                break;
        }

        postInvalidate();

        return true;
    }


    /**
     * Stops the animation where it is; computeScrollOffset then returns false, so the page swap
     * and hide calls in computeScroll do not run.
     */
    public void stopScroll() {
        scroller.forceFinished(true);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // Runs on each draw pass while the Scroller is active; updateCurlPosition posts another
        // invalidate, which keeps frames coming until the Scroller ends. Scroller positions are
        // already in view coordinates, so no margins are subtracted.
        if (scroller.computeScrollOffset()) {
            float currentX = scroller.getCurrX();
            float currentY = scroller.getCurrY();

            if (cornerStyle.equals("STYLE_LOWER_RIGHT")) {
                updateCurlPosition(currentX, currentY, cornerStyle);
            } else {
                if (cornerStyle.equals("STYLE_LOWER_LEFT")) {
                    updateCurlPosition(currentX, currentY, cornerStyle);
                }
            }

            // On the final step the position equals the target, so the view returns to the idle
            // state and draws the flat page.
            if ((scroller.getFinalX() == currentX)
                    && (scroller.getFinalY() == currentY)) {
                resetTouch();
            }
            // The Scroller reports finished on that same step, so this runs once per animation:
            // the revealed page becomes the current page and the handler hides the view, right
            // away for a right-corner turn and through hideFlipViewLater otherwise.
            if (scroller.isFinished()) {
                if (cornerStyle.equals("STYLE_LOWER_RIGHT")) {
                    currentPage = nextPage;
                    this.handler.hideFlipView();
                } else {
                    currentPage = nextPage;
                    this.handler.hideFlipViewLater();
                }
            }
        }
    }

    /**
     * Copies both inputs as mutable RGB_565 bitmaps and uses a second copy of the current page as
     * the back image. A failing copy, such as on a null argument, is printed; fields assigned
     * before it keep their new values and the rest stay unchanged.
     */
    public void setCurrentAndNextPage(Bitmap currentPage, Bitmap nextPage) {
        try {
            this.currentPage = currentPage.copy(Bitmap.Config.RGB_565, true);
            backPage = currentPage.copy(Bitmap.Config.RGB_565, true);
            this.nextPage = nextPage.copy(Bitmap.Config.RGB_565, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new view-sized bitmap filled with a solid color parsed from a hex string.
     */
    private Bitmap getNullBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);
        bitmap.eraseColor(Color.parseColor("#AAAAAA"));
        return bitmap;
    }

    /**
     * Same copying and failure handling as setCurrentAndNextPage, with the back image supplied
     * separately.
     */
    public void setPageBitmaps(Bitmap currentPage, Bitmap nextPage, Bitmap backPage) {
        try {
            this.currentPage = currentPage.copy(Bitmap.Config.RGB_565, true);
            this.nextPage = nextPage.copy(Bitmap.Config.RGB_565, true);
            this.backPage = backPage.copy(Bitmap.Config.RGB_565, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setStyle(String style) {
        cornerStyle = style;
    }

    public String getStyle() {
        return cornerStyle;
    }

    public void startFlipAnimationRight() {
        // Scroller takes deltas, so the corner ends at x = touchPoint.x - lastTouchX, which is 0
        // unless clamping moved the touch point, and at y = pageHeight. Example: touch (700, 1300)
        // on a 1600-high page scrolls by (-700, 300) to (0, 1600).
        int destX = (int) -lastTouchX;
        int destY = (int) (pageHeight - touchPoint.y);

        if (isDoublePage) {
            // Two-page mode animates for 650 ms, single page for 350 ms.
            scroller.startScroll((int) touchPoint.x, (int) touchPoint.y, destX, destY, 650);
        } else {
            scroller.startScroll((int) touchPoint.x, (int) touchPoint.y, destX, destY, 350);
        }
    }

    public void startFlipAnimationLeft() {
        int destX;
        int destY;

        // Both branches aim the corner at (pageWidth, pageHeight); a touch at (300, 1300) on a
        // 1000 by 1600 page gives deltas (700, 300).
        if (cornerStyle.equals("STYLE_LEFT")) {
            destX = (int) (pageWidth - touchPoint.x);
            destY = (int) (pageHeight - touchPoint.y);
        } else {
            destX = (int) (pageWidth - touchPoint.x);
            destY = (int) (pageHeight - touchPoint.y);
        }

        if (isDoublePage) {
            scroller.startScroll((int) touchPoint.x, (int) touchPoint.y, destX, destY, 650);
        } else {
            scroller.startScroll((int) touchPoint.x, (int) touchPoint.y, destX, destY, 350);
        }
    }


    /**
     * Central geometry update used by both touch moves and the animation. It records the raw x,
     * picks the corner, then computes fold points while keeping the curl inside its page. In
     * two-page mode the fold may not pass the middle of the view; in single-page mode the curve
     * start may not leave the page edge.
     */
    public void updateCurlPosition(float x, float y, String style) {

        lastTouchX = x;
        touchPoint.set(x, y);
        cornerStyle = style;

        if (style.equals("STYLE_LOWER_RIGHT")) {
            pageCorner.x = pageWidth;
            pageCorner.y = pageHeight;
        } else {
            pageCorner.x = 0;
            pageCorner.y = pageHeight;
        }

        // A fresh point on each call; the single-page branch leaves it at (0, 0) and
        // drawFoldShadow fills it from the touch point.
        cornerPoint = new PointF();

        if (isDoublePage) {

            if (isLeftFold) {
                // Left fold in two-page mode: when the lower curve would start beyond the middle
                // of the view, the touch is held to the half-width circle if the fold point itself
                // has also crossed. Otherwise the fold is rebuilt from the touch while
                // bottomFoldPoint keeps its previous value.
                if (calcFoldEdgeX(touchPoint, pageCorner) > pageWidth / 2) {
                    touchPoint.x = x;
                    touchPoint.y = y;
                    if (calcFoldX(touchPoint, pageCorner) > pageWidth / 2) {
                        cornerPoint.x = x;
                        cornerPoint.y = y;
                        clampTouchToCircle();
                        calcFoldFromTouch(touchPoint, pageCorner);
                    } else {
                        cornerPoint.x = x;
                        cornerPoint.y = y;
                        calcFoldFromTouch(touchPoint, pageCorner);
                    }
                } else {
                    cornerPoint.x = x;
                    cornerPoint.y = y;
                    calcFoldGeometry(touchPoint, pageCorner);
                }
            } else {
                // The right fold mirrors the test above: the limit is crossed when the curve start
                // falls left of the middle.
                if (calcFoldEdgeX(touchPoint, pageCorner) < pageWidth / 2) {
                    if (calcFoldX(touchPoint, pageCorner) < pageWidth / 2) {
                        clampTouchToCircle();
                        calcFoldFromTouch(touchPoint, pageCorner);
                    } else {
                        calcFoldFromTouch(touchPoint, pageCorner);
                    }
                } else {
                    cornerPoint.x = x;
                    cornerPoint.y = y;
                    calcFoldGeometry(touchPoint, pageCorner);
                }
            }
        } else {
            // Single page: compute first; if the curve start fell outside the page (below 0 for a
            // right fold, beyond pageWidth for a left fold), scale the touch back toward the
            // corner and compute again.
            calcFoldGeometry(touchPoint, pageCorner);

            if (isLeftFold) {
                if (calcFoldEdgeX(touchPoint, pageCorner) > pageWidth) {
                    touchPoint.x = x;
                    touchPoint.y = y;
                    clampTouchPoint();
                    calcFoldGeometry(touchPoint, pageCorner);
                }
            } else {
                if (calcFoldEdgeX(touchPoint, pageCorner) < 0) {
                    touchPoint.x = x;
                    touchPoint.y = y;
                    clampTouchPoint();
                    calcFoldGeometry(touchPoint, pageCorner);
                }
            }
        }

        postInvalidate();
    }

    // Keeps the touch point on a circle of half the page width around the bottom center
    private void clampTouchToCircle() {
        // The angle is the touch's height above the bottom edge over its horizontal distance from
        // horizontalFoldPoint, as left by the previous geometry call. Example: with pageWidth 2000
        // and pageHeight 1600, an angle of 45 degrees moves a right-fold touch to about (293,
        // 893). pageWidth / 2 is integer division.
        double angle;
        if (isLeftFold) {
            angle = Math.atan((double) (pageHeight - touchPoint.y) / (touchPoint.x - horizontalFoldPoint.x));
            touchPoint.y = (float) (pageHeight - (pageWidth / 2) * Math.sin(angle));
            touchPoint.x = (float) ((pageWidth / 2) + (pageWidth / 2) * Math.cos(angle));
        } else {
            angle = Math.atan((double) (pageHeight - touchPoint.y) / (horizontalFoldPoint.x - touchPoint.x));
            touchPoint.y = (float) (pageHeight - (pageWidth / 2) * Math.sin(angle));
            touchPoint.x = (float) ((pageWidth / 2) - (pageWidth / 2) * Math.cos(angle));
        }
    }

    // Pulls the touch point back so the fold stays inside the page
    private void clampTouchPoint() {
        // The touch moves along its line to the corner by the factor pageWidth /
        // (corner-to-curve-start distance), so the recomputed curve start lands on the page edge.
        // Example: right fold on a 1000 by 1600 page, touch (0, 1000), gives bottomFoldPoint.x =
        // -20, divisor 1020, progress about 980.4 and a new touch of about (19.6, 1011.8).
        float dragDistance = Math.abs(pageCorner.x - touchPoint.x);
        float progress;
        float divisor;
        if (isLeftFold) {
            divisor = bottomFoldPoint.x;
            progress = pageWidth * dragDistance / divisor;
            touchPoint.x = Math.abs(progress);
        } else {
            divisor = pageWidth - bottomFoldPoint.x;
            progress = pageWidth * dragDistance / divisor;
            touchPoint.x = Math.abs(pageCorner.x - progress);
        }

        float offsetY = progress * Math.abs(pageCorner.y - touchPoint.y) / dragDistance;
        touchPoint.y = Math.abs(pageCorner.y - offsetY);
    }


    /**
     * Returns the view to the idle marker so the next draw shows only the flat current page.
     */
    public void resetTouch() {
        touchPoint.x = -1;
        touchPoint.y = -1;
        postInvalidate();
    }

    private void initShadows() {
        // Each gradient fades between a nearly transparent and a translucent gray; each
        // positive/negative pair runs in opposite directions so that one drawable serves each fold
        // side.
        int[] colors = new int[]{0x01333333, 0x33333333};
        leftFoldShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        leftFoldShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        rightFoldShadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
        rightFoldShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        int[] reverseColors = new int[]{0x22333333, 0x01333333, 0x01333333};
        bottomFoldShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, reverseColors);
        bottomFoldShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        topFoldShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, reverseColors);
        topFoldShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        int[] backColors = new int[]{0x01333333, 0x44333333};
        backShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, backColors);
        backShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        int[] nextColors = new int[]{0x55111111, 0x00111111};
        nextShadowPositive = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, nextColors);
        nextShadowPositive.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        nextShadowNegative = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, nextColors);
        nextShadowNegative.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        int[] backFoldColors = new int[]{0x00333333, 0x55333333};
        backFoldShadowPositive = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, backFoldColors);
        backFoldShadowPositive.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        backFoldShadowNegative = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, backFoldColors);
        backFoldShadowNegative.setGradientType(GradientDrawable.LINEAR_GRADIENT);
    }

    /**
     * Draws the flat part of the current page inside clipPath. In two-page mode a right-corner
     * turn draws the bitmap at half the view width, on the right half.
     */
    private void drawCurrentPage(Canvas canvas, Path clipPath) {
        canvas.save();
        canvas.clipPath(clipPath, Region.Op.INTERSECT);

        if (isDoublePage) {
            if (!isLeftFold) {
                canvas.drawBitmap(currentPage, pageWidth / 2, 0, null);
            } else {
                canvas.drawBitmap(currentPage, 0, 0, null);
            }
        } else {
            canvas.drawBitmap(currentPage, 0, 0, null);
        }

        // Each shadow method first restores the save made before it and opens its own, so one
        // shadow's clip and rotation never reach the next; the restore below closes the last one.
        drawFoldShadow(canvas, clipPath);
        drawVerticalFoldShadow(canvas, clipPath);

        canvas.restore();
    }

    private void drawFoldShadow(Canvas canvas, Path clipPath) {
        canvas.restore();
        canvas.save();
        int left;
        int right;
        GradientDrawable dimmer = null;
        // Before rotation, the gradient rectangle is pageHeight tall from the fold point and half
        // a fold width wide on the corner side of it.
        int shadowTop = (int) horizontalFoldPoint.y;
        int shadowBottom = (int) (horizontalFoldPoint.y + pageHeight);

        if (cornerStyle.equals("STYLE_LOWER_LEFT")) {
            dimmer = leftFoldShadow;
            left = (int) (horizontalFoldPoint.x - foldWidth / 2);
            right = (int) horizontalFoldPoint.x;
        } else {
            dimmer = rightFoldShadow;
            left = (int) horizontalFoldPoint.x;
            right = (int) (horizontalFoldPoint.x + foldWidth / 2);
        }

        // Single-page geometry never sets cornerPoint, so it is taken from the touch here; the
        // vertical shadow drawn next relies on this value too.
        if (!isDoublePage) {
            cornerPoint.x = touchPoint.x;
            cornerPoint.y = touchPoint.y;
        }

        // Triangle from a point offset from the corner point by half the larger fold width,
        // through bottomTip and the fold point; it limits the shadow to the strip beside the lower
        // fold curve.
        Path foldPath = new Path();

        if (cornerStyle.equals("STYLE_LOWER_LEFT")) {
            foldPath.moveTo(cornerPoint.x + Math.max(foldWidthVertical, foldWidth) / 2f, cornerPoint.y);
        } else {
            foldPath.moveTo(cornerPoint.x - Math.max(foldWidthVertical, foldWidth) / 2f, cornerPoint.y);
        }

        foldPath.lineTo(bottomTip.x, bottomTip.y);
        foldPath.lineTo(horizontalFoldPoint.x, horizontalFoldPoint.y);
        foldPath.lineTo(cornerPoint.x, cornerPoint.y);
        foldPath.close();

        canvas.clipPath(clipPath);
        canvas.clipPath(foldPath, Region.Op.INTERSECT);

        // Rotating about the fold point by the angle of the fold-point-to-corner vector turns the
        // downward rectangle toward the corner point. Example: fold point (600, 1600) and corner
        // point (600, 1200) give 180 degrees, so the strip runs up from y 1600.
        float shadowAngle = (float) Math.toDegrees(Math.atan2(horizontalFoldPoint.x - cornerPoint.x, cornerPoint.y - horizontalFoldPoint.y));
        canvas.rotate(shadowAngle, horizontalFoldPoint.x, horizontalFoldPoint.y);
        dimmer.setBounds(left, shadowTop, right, shadowBottom);
        dimmer.draw(canvas);
    }

    private void drawVerticalFoldShadow(Canvas canvas, Path clipPath) {
        // Shadow along the side fold: a strip foldWidthVertical/2 thick, starting at
        // verticalFoldPoint and ten diagonals long so that it reaches past the page after
        // rotation.
        canvas.restore();
        canvas.save();

        float hypotenuse = (float) Math.hypot(pageWidth, pageHeight);

        int left = (int) verticalFoldPoint.x;
        int right = (int) (verticalFoldPoint.x + hypotenuse * 10f);
        int top;
        int bottom;
        GradientDrawable dimmer;

        Path foldPath = new Path();
        if (cornerStyle.equals("STYLE_LOWER_LEFT")) {
            dimmer = bottomFoldShadow;
            top = (int) (verticalFoldPoint.y - foldWidthVertical / 2f);
            bottom = (int) verticalFoldPoint.y;
            foldPath.moveTo(cornerPoint.x + Math.max(foldWidthVertical, foldWidth) / 2f, cornerPoint.y);
        } else {
            dimmer = topFoldShadow;
            top = (int) verticalFoldPoint.y;
            bottom = (int) (verticalFoldPoint.y + foldWidthVertical / 2f);
            foldPath.moveTo(cornerPoint.x - Math.max(foldWidthVertical, foldWidth) / 2f, cornerPoint.y);
        }
        dimmer.setBounds(left, top, right, bottom);

        foldPath.lineTo(rightTip.x, rightTip.y);
        foldPath.lineTo(verticalFoldPoint.x, verticalFoldPoint.y);
        foldPath.lineTo(cornerPoint.x, cornerPoint.y);
        foldPath.close();

        canvas.clipPath(clipPath);
        canvas.clipPath(foldPath, Region.Op.INTERSECT);

        // The strip points along +x before rotation; rotating by the angle of the
        // fold-point-to-corner vector aims it at the corner point. Example: verticalFoldPoint
        // (1000, 1200) and corner point (600, 1200) give 180 degrees.
        float rotateAngle = (float) Math.toDegrees(Math.atan2(cornerPoint.y - verticalFoldPoint.y, cornerPoint.x - verticalFoldPoint.x));
        canvas.rotate(rotateAngle, verticalFoldPoint.x, verticalFoldPoint.y);
        dimmer.draw(canvas);
    }

    /**
     * Whole page rectangle, starting from the implicit origin of a fresh path; the two branches
     * trace it in opposite directions.
     */
    private Path getPathB() {
        pathB.reset();
        if (isLeftFold) {
            pathB.lineTo(pageWidth, 0.0f);
            pathB.lineTo(pageWidth, pageHeight);
            pathB.lineTo(0.0f, pageHeight);
            pathB.lineTo(0.0f, 0.0f);
        } else {
            pathB.lineTo(0.0F, pageHeight);
            pathB.lineTo(pageWidth, pageHeight);
            pathB.lineTo(pageWidth, 0.0F);
        }
        pathB.close();
        return pathB;
    }

    /**
     * Outline of the curled flap: from rightTip across to bottomTip, out to controlPointA, to the
     * touch point and back through controlPointB.
     */
    private Path getPathC() {
        pathC.reset();

        pathC.moveTo(rightTip.x, rightTip.y);
        pathC.lineTo(bottomTip.x, bottomTip.y);
        pathC.lineTo(controlPointA.x, controlPointA.y);
        pathC.lineTo(touchPoint.x, touchPoint.y);
        pathC.lineTo(controlPointB.x, controlPointB.y);
        pathC.close();

        return pathC;
    }

    /**
     * Whole-page clip for the idle state, drawn into the shared pathA.
     */
    private Path getPathDefault() {
        pathA.reset();

        if (isLeftFold) {
            pathA.lineTo(pageWidth, 0.0F);
            pathA.lineTo(pageWidth, pageHeight);
            pathA.lineTo(0.0F, pageHeight);
        } else {
            pathA.lineTo(0.0F, pageHeight);
            pathA.lineTo(pageWidth, pageHeight);
            pathA.lineTo(pageWidth, 0.0F);
        }
        pathA.close();
        return pathA;
    }

    /**
     * Builds an outline through both fold curves and the touch point that closes through the
     * bottom corners; it shares the pathA object with the other builders.
     */
    private Path getPathAFromTopRight() {
        pathA.reset();

        if (isLeftFold) {
            pathA.lineTo(0.0f, rightFoldPoint.y);
            pathA.quadTo(verticalFoldPoint.x, verticalFoldPoint.y, controlPointB.x, controlPointB.y);
            pathA.lineTo(touchPoint.x, touchPoint.y);
            pathA.lineTo(controlPointA.x, controlPointA.y);
            pathA.quadTo(horizontalFoldPoint.x, horizontalFoldPoint.y, bottomFoldPoint.x, bottomFoldPoint.y);
            pathA.lineTo(pageWidth, 0);
            pathA.lineTo(pageWidth, pageHeight);
            pathA.lineTo(0, pageHeight);
        } else {
            pathA.lineTo(bottomFoldPoint.x, bottomFoldPoint.y);
            pathA.quadTo(horizontalFoldPoint.x, horizontalFoldPoint.y, controlPointA.x, controlPointA.y);
            pathA.lineTo(touchPoint.x, touchPoint.y);
            pathA.lineTo(controlPointB.x, controlPointB.y);
            pathA.quadTo(verticalFoldPoint.x, verticalFoldPoint.y, rightFoldPoint.x, rightFoldPoint.y);
            pathA.lineTo(pageWidth, pageHeight);
            pathA.lineTo(0, pageHeight);
        }

        pathA.close();
        return pathA;
    }

    /**
     * Page minus the curled corner. For a right fold it runs from the top-left origin down the
     * left edge, along the bottom to bottomFoldPoint, curves via horizontalFoldPoint to
     * controlPointA, goes out to the touch and back to controlPointB, then curves via
     * verticalFoldPoint to rightFoldPoint and up to the top-right. The left fold traces the mirror
     * image. Each call resets pathA, so a returned path is valid only until the next builder runs.
     */
    private Path getPathAFromLowerRight() {
        pathA.reset();

        if (isLeftFold) {
            pathA.lineTo(0.0f, rightFoldPoint.y);
            pathA.quadTo(verticalFoldPoint.x, verticalFoldPoint.y, controlPointB.x, controlPointB.y);
            pathA.lineTo(touchPoint.x, touchPoint.y);
            pathA.lineTo(controlPointA.x, controlPointA.y);
            pathA.quadTo(horizontalFoldPoint.x, horizontalFoldPoint.y, bottomFoldPoint.x, bottomFoldPoint.y);
            pathA.lineTo(pageWidth, pageHeight);
            pathA.lineTo(pageWidth, 0);
            pathA.lineTo(0, 0);
            pathA.close();
        } else {
            pathA.lineTo(0.0f, pageHeight);
            pathA.lineTo(bottomFoldPoint.x, bottomFoldPoint.y);
            pathA.quadTo(horizontalFoldPoint.x, horizontalFoldPoint.y, controlPointA.x, controlPointA.y);
            pathA.lineTo(touchPoint.x, touchPoint.y);
            pathA.lineTo(controlPointB.x, controlPointB.y);
            pathA.quadTo(verticalFoldPoint.x, verticalFoldPoint.y, rightFoldPoint.x, rightFoldPoint.y);
            pathA.lineTo(pageWidth, 0);
        }
        pathA.close();
        return pathA;
    }

    /**
     * Builds the same outline as getPathAFromLowerRight into the shared pathA.
     */
    private Path getPathCFromLowerRight() {
        pathA.reset();

        if (isLeftFold) {
            pathA.lineTo(0.0f, rightFoldPoint.y);
            pathA.quadTo(verticalFoldPoint.x, verticalFoldPoint.y, controlPointB.x, controlPointB.y);
            pathA.lineTo(touchPoint.x, touchPoint.y);
            pathA.lineTo(controlPointA.x, controlPointA.y);
            pathA.quadTo(horizontalFoldPoint.x, horizontalFoldPoint.y, bottomFoldPoint.x, bottomFoldPoint.y);
            pathA.lineTo(pageWidth, pageHeight);
            pathA.lineTo(pageWidth, 0);
            pathA.lineTo(0, 0);
            pathA.close();
        } else {
            pathA.lineTo(0.0f, pageHeight);
            pathA.lineTo(bottomFoldPoint.x, bottomFoldPoint.y);
            pathA.quadTo(horizontalFoldPoint.x, horizontalFoldPoint.y, controlPointA.x, controlPointA.y);
            pathA.lineTo(touchPoint.x, touchPoint.y);
            pathA.lineTo(controlPointB.x, controlPointB.y);
            pathA.quadTo(verticalFoldPoint.x, verticalFoldPoint.y, rightFoldPoint.x, rightFoldPoint.y);
            pathA.lineTo(pageWidth, 0);
        }
        pathA.close();
        return pathA;
    }

    /**
     * The next page shows only where neither the flat current page nor the curled flap covers the
     * page rectangle.
     */
    private void drawNextPage(Canvas canvas, Path clipPath) {
        canvas.save();
        // The clip starts from the page rectangle and subtracts pathA, then pathC; getPathB and
        // getPathC rebuild their own path objects, so they do not disturb pathA.
        canvas.clipPath(getPathB());
        canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
        canvas.clipPath(getPathC(), Region.Op.DIFFERENCE);

        if (isDoublePage) {
            if (isLeftFold) {
                canvas.drawBitmap(nextPage, 0, 0, null);
            } else {
                canvas.drawBitmap(nextPage, pageWidth / 2, 0, null);
            }
        } else {
            canvas.drawBitmap(nextPage, 0, 0, null);
        }

        drawNextPageShadow(canvas);
        canvas.restore();
    }

    private void drawNextPageShadow(Canvas canvas) {
        // The band straddles bottomFoldPoint, with a quarter of the touch-to-corner distance on
        // one side and 100 dp on the other, and is one page diagonal long.
        float hypotenuse = (float) Math.hypot(touchPoint.x - pageCorner.x, touchPoint.y - pageCorner.y);
        float diagonal = (float) Math.hypot(pageWidth, pageHeight);
        GradientDrawable shadow;
        int shadowLeft;
        int shadowRight;
        float clickX;
        float clickY;
        int top = (int) bottomFoldPoint.y;
        int bottom = (int) (diagonal + bottomFoldPoint.y);

        if (isLeftFold) {
            shadow = nextShadowPositive;
            clickX = bottomFoldPoint.x - 0;
            shadowLeft = (int) clickX - SmartUtil.dp2px(100);
            clickY = 0;
            shadowRight = (int) (bottomFoldPoint.x + hypotenuse / 4f + clickY);
        } else {
            shadow = nextShadowNegative;
            clickX = bottomFoldPoint.x - hypotenuse / 4f;
            clickY = 0;
            shadowLeft = (int) (clickX - clickY);
            shadowRight = (int) (bottomFoldPoint.x + clickY) + SmartUtil.dp2px(100);
        }

        shadow.setBounds(shadowLeft, top, shadowRight, bottom);
        // Example: fold points (600, 1600) and (1000, 1200) with corner (1000, 1600) give -135
        // degrees, which turns the downward band toward rightFoldPoint.
        canvas.rotate((float) Math.toDegrees(Math.atan2(horizontalFoldPoint.x - pageCorner.x, verticalFoldPoint.y - pageCorner.y)), bottomFoldPoint.x, bottomFoldPoint.y);
        shadow.draw(canvas);
    }

    /**
     * Paints the back of the curled flap: the back image is mirrored across the fold line and
     * clipped to the flap outside the flat page.
     */
    private void drawBackPage(Canvas canvas, Path clipPath) {
        float mirrorAngle;
        float axisRatio;
        float invAxisRatio;

        canvas.save();
        canvas.clipPath(getPathC());
        canvas.clipPath(clipPath, Region.Op.DIFFERENCE);

        // mirrorAngle holds the length of the fold line between horizontalFoldPoint and
        // verticalFoldPoint; the two ratios are the components of its unit direction.
        mirrorAngle = (float) Math.hypot(pageCorner.x - horizontalFoldPoint.x, verticalFoldPoint.y - pageCorner.y);
        axisRatio = (pageCorner.x - horizontalFoldPoint.x) / mirrorAngle;
        invAxisRatio = (verticalFoldPoint.y - pageCorner.y) / mirrorAngle;
        float doubleAxisRatio = 2f * axisRatio * invAxisRatio;

        // Reflection of the page across the fold line
        if (isDoublePage) {
            // Two-page mode puts 1 - 2u² on both diagonal entries and 2uv with opposite signs off
            // the diagonal, where (u, v) is the unit fold direction.
            matrixValues[0] = 1 - 2f * axisRatio * axisRatio;
            matrixValues[1] = doubleAxisRatio;
            matrixValues[3] = -doubleAxisRatio;
            matrixValues[4] = 1 - 2f * axisRatio * axisRatio;
        } else {
            // Single page: the reflection across a line of direction (u, v), [2u²-1, 2uv; 2uv,
            // 1-2u²]. Example: u = 0.6 and v = 0.8 give rows (-0.28, 0.96) and (0.96, 0.28).
            matrixValues[0] = -(1 - 2f * axisRatio * axisRatio);
            matrixValues[1] = doubleAxisRatio;
            matrixValues[3] = matrixValues[1];
            matrixValues[4] = 1 - 2f * axisRatio * axisRatio;
        }
        matrix.reset();
        matrix.setValues(matrixValues);

        // In single-page mode the pre- and post-translation make the linear part act about
        // horizontalFoldPoint, so that point maps to itself; two-page mode uses different source
        // offsets for right and left turns.
        if (isDoublePage) {
            if (!isLeftFold) {
                matrix.preTranslate(-(pageWidth - horizontalFoldPoint.x), -horizontalFoldPoint.y);
                matrix.postTranslate(horizontalFoldPoint.x, horizontalFoldPoint.y);
            } else {
                matrix.preTranslate(-pageWidth / 2 + horizontalFoldPoint.x, -pageHeight);
                matrix.postTranslate(horizontalFoldPoint.x, horizontalFoldPoint.y);
            }
        } else {
            matrix.preTranslate(-horizontalFoldPoint.x, -horizontalFoldPoint.y);
            matrix.postTranslate(horizontalFoldPoint.x, horizontalFoldPoint.y);
        }

        // A null back image falls back to the current page.
        if (backPage != null) {
            canvas.drawBitmap(backPage, matrix, null);
        } else {
            canvas.drawBitmap(currentPage, matrix, null);
        }

        drawBackFoldShadow(canvas);

        canvas.restore();
    }

    /**
     * Shadow band beside the line through bottomFoldPoint, drawn inside drawBackPage's clip; the
     * rotation here is undone by drawBackPage's restore.
     */
    private void drawBackFoldShadow(Canvas canvas) {
        float totalWidth = (float) Math.hypot(pageWidth, pageHeight);
        int shadowLeft;
        int shadowRight;
        GradientDrawable dimmer;
        float shadowOffset;

        // Each sum is cast to int before halving. halfWidth is the smaller distance from a
        // midpoint to its fold point; bottomFoldPoint (400, 1600), horizontalFoldPoint (600,
        // 1600), rightFoldPoint (1000, 1000) and verticalFoldPoint (1000, 1200) give midX 500,
        // midY 1100 and halfWidth 100.
        int midX = (int) (bottomFoldPoint.x + horizontalFoldPoint.x) / 2;
        int midY = (int) (rightFoldPoint.y + verticalFoldPoint.y) / 2;
        float halfWidth = Math.min(Math.abs(midX - horizontalFoldPoint.x), Math.abs(midY - verticalFoldPoint.y));
        int top = (int) bottomFoldPoint.y;
        int bottom = (int) (totalWidth + bottomFoldPoint.y);

        if (isDoublePage) {
            if (isLeftFold) {
                dimmer = backFoldShadowPositive;
                // Subtracting -30 adds 30. In two-page mode the band is widened by fixed pixel
                // amounts and rotated about a pivot 40 px beside bottomFoldPoint, using the angle
                // from the corner to the two tips.
                shadowLeft = (int) (bottomFoldPoint.x - -30 - 50.0F);
                shadowRight = (int) (bottomFoldPoint.x + halfWidth + 1 + 100.0F);
                shadowOffset = bottomFoldPoint.x + 40;
            } else {
                dimmer = backFoldShadowNegative;
                shadowLeft = (int) (bottomFoldPoint.x - halfWidth - 1 - 100.0F);
                shadowRight = (int) (bottomFoldPoint.x + 10.0F);
                shadowOffset = bottomFoldPoint.x - 40;
            }
            dimmer.setBounds(shadowLeft, top, shadowRight, bottom);
            canvas.rotate((float) Math.toDegrees(Math.atan2(bottomTip.x - pageCorner.x, rightTip.y - pageCorner.y)), shadowOffset, bottomFoldPoint.y);
        } else {
            // Single page: with the example values, a right fold gives a band from x 299 to 370
            // before rotation about bottomFoldPoint.
            if (isLeftFold) {
                dimmer = backFoldShadowPositive;
                shadowLeft = (int) (bottomFoldPoint.x - -30);
                shadowRight = (int) (bottomFoldPoint.x + halfWidth + 1);
            } else {
                dimmer = backFoldShadowNegative;
                shadowLeft = (int) (bottomFoldPoint.x - halfWidth - 1);
                shadowRight = (int) (bottomFoldPoint.x + -30);
            }
            dimmer.setBounds(shadowLeft, top, shadowRight, bottom);
            canvas.rotate((float) Math.toDegrees(Math.atan2(horizontalFoldPoint.x - pageCorner.x, verticalFoldPoint.y - pageCorner.y)), bottomFoldPoint.x, bottomFoldPoint.y);
        }

        dimmer.draw(canvas);
    }

    // Intersection of line (point1, point2) with line (point3, point4)
    private PointF lineIntersection(PointF point1, PointF point2, PointF point3, PointF point4) {
        // Uses the determinant form of two-line intersection. Example: (600, 1200)-(600, 1600)
        // against (400, 1600)-(1000, 1000) gives g = 240000 and the point (600, 1400). Parallel
        // lines make g zero, and float division then yields infinite or NaN coordinates instead of
        // throwing.
        float x1 = point1.x;
        float y1 = point1.y;
        float x2 = point2.x;
        float y2 = point2.y;
        float x3 = point3.x;
        float y3 = point3.y;
        float x4 = point4.x;
        float y4 = point4.y;
        float a = (x1 - x2);
        float b = (x3 * y4 - y3 * x4);
        float c = (x3 - x4);
        float d = (x1 * y2 - y1 * x2);
        float e = (y1 - y2);
        float f = (y3 - y4);

        float g = c * e - a * f;

        float x = (a * b - c * d) / g;
        float y = (e * b - f * d) / g;

        PointF intersectionPoint = new PointF(x, y);
        return intersectionPoint;
    }


    /**
     * Computes every fold point from the touch and corner. Example on a 1000 by 1600 page with
     * corner (1000, 1600) and touch (600, 1200): midpoint (800, 1400), fold points (600, 1600) and
     * (1000, 1200), curve starts (400, 1600) and (1000, 1000), controlPointA (600, 1400),
     * controlPointB (800, 1200), tips (550, 1550) and (950, 1150), both fold widths 50.
     */
    private void calcFoldGeometry(PointF touchPoint, PointF pageCorner) {
        midPoint.x = (touchPoint.x + pageCorner.x) / 2f;
        midPoint.y = (touchPoint.y + pageCorner.y) / 2f;

        // The x where the perpendicular bisector of the touch-corner segment meets y = corner y. A
        // touch level with or directly above the corner makes a divisor zero, and the float result
        // is then infinite or NaN.
        horizontalFoldPoint.x = midPoint.x - (pageCorner.y - midPoint.y) * (pageCorner.y - midPoint.y) / (pageCorner.x - midPoint.x);
        horizontalFoldPoint.y = pageCorner.y;

        verticalFoldPoint.x = pageCorner.x;
        verticalFoldPoint.y = midPoint.y - (pageCorner.x - midPoint.x) * (pageCorner.x - midPoint.x) / (pageCorner.y - midPoint.y);

        bottomFoldPoint.x = horizontalFoldPoint.x - (pageCorner.x - horizontalFoldPoint.x) / 2;
        bottomFoldPoint.y = pageCorner.y;

        rightFoldPoint.x = pageCorner.x;
        rightFoldPoint.y = verticalFoldPoint.y - (pageCorner.y - verticalFoldPoint.y) / 2;

        controlPointA = lineIntersection(touchPoint, horizontalFoldPoint, bottomFoldPoint, rightFoldPoint);
        controlPointB = lineIntersection(touchPoint, verticalFoldPoint, bottomFoldPoint, rightFoldPoint);

        // (start + 2·control + end) / 4 is the quadratic Bézier point at t = 0.5.
        bottomTip.x = (bottomFoldPoint.x + 2f * horizontalFoldPoint.x + controlPointA.x) / 4f;
        bottomTip.y = (2f * horizontalFoldPoint.y + bottomFoldPoint.y + controlPointA.y) / 4f;

        rightTip.x = (rightFoldPoint.x + 2f * verticalFoldPoint.x + controlPointB.x) / 4f;
        rightTip.y = (2f * verticalFoldPoint.y + rightFoldPoint.y + controlPointB.y) / 4f;

        // Distance of the curve tips from the fold lines through the touch point
        float dy1 = touchPoint.y - horizontalFoldPoint.y;
        float dx1 = horizontalFoldPoint.x - touchPoint.x;
        float lineConstant1 = touchPoint.x * horizontalFoldPoint.y - horizontalFoldPoint.x * touchPoint.y;
        float sq = (float) Math.hypot(dy1, dx1);
        // Point-to-line distance |a·x + b·y + c| / hypot(a, b) for the line through the touch and
        // horizontalFoldPoint, with a = dy1, b = dx1 and c = lineConstant1.
        foldWidth = Math.abs((bottomTip.x * dy1 + bottomTip.y * dx1 + lineConstant1) / sq);

        float dy2 = touchPoint.y - verticalFoldPoint.y;
        float dx2 = verticalFoldPoint.x - touchPoint.x;
        float lineConstant2 = touchPoint.x * verticalFoldPoint.y - verticalFoldPoint.x * touchPoint.y;
        float sq2 = (float) Math.hypot(dy2, dx2);
        foldWidthVertical = Math.abs((rightTip.x * dy2 + rightTip.y * dx2 + lineConstant2) / sq2);
    }

    /**
     * Same computation as calcFoldGeometry, except that it copies the touch into cornerPoint and
     * leaves bottomFoldPoint at its last value, so the lower curve keeps its previous start while
     * the rest of the fold follows the touch.
     */
    private void calcFoldFromTouch(PointF touchPoint, PointF pageCorner) {
        cornerPoint.x = touchPoint.x;
        cornerPoint.y = touchPoint.y;

        midPoint.x = (touchPoint.x + pageCorner.x) / 2f;
        midPoint.y = (touchPoint.y + pageCorner.y) / 2f;

        horizontalFoldPoint.x = midPoint.x - (pageCorner.y - midPoint.y) * (pageCorner.y - midPoint.y) / (pageCorner.x - midPoint.x);
        horizontalFoldPoint.y = pageCorner.y;

        verticalFoldPoint.x = pageCorner.x;
        verticalFoldPoint.y = midPoint.y - (pageCorner.x - midPoint.x) * (pageCorner.x - midPoint.x) / (pageCorner.y - midPoint.y);

        rightFoldPoint.x = pageCorner.x;
        rightFoldPoint.y = verticalFoldPoint.y - (pageCorner.y - verticalFoldPoint.y) / 2;

        controlPointA = lineIntersection(touchPoint, horizontalFoldPoint, bottomFoldPoint, rightFoldPoint);
        controlPointB = lineIntersection(touchPoint, verticalFoldPoint, bottomFoldPoint, rightFoldPoint);

        bottomTip.x = (bottomFoldPoint.x + 2f * horizontalFoldPoint.x + controlPointA.x) / 4f;
        bottomTip.y = (2f * horizontalFoldPoint.y + bottomFoldPoint.y + controlPointA.y) / 4f;

        rightTip.x = (rightFoldPoint.x + 2f * verticalFoldPoint.x + controlPointB.x) / 4f;
        rightTip.y = (2f * verticalFoldPoint.y + rightFoldPoint.y + controlPointB.y) / 4f;

        float dy1 = touchPoint.y - horizontalFoldPoint.y;
        float dx1 = horizontalFoldPoint.x - touchPoint.x;
        float lineConstant1 = touchPoint.x * horizontalFoldPoint.y - horizontalFoldPoint.x * touchPoint.y;
        float sq = (float) Math.hypot(dy1, dx1);
        foldWidth = Math.abs((bottomTip.x * dy1 + bottomTip.y * dx1 + lineConstant1) / sq);

        float dy2 = touchPoint.y - verticalFoldPoint.y;
        float dx2 = verticalFoldPoint.x - touchPoint.x;
        float lineConstant2 = touchPoint.x * verticalFoldPoint.y - verticalFoldPoint.x * touchPoint.y;
        float sq2 = (float) Math.hypot(dy2, dx2);
        foldWidthVertical = Math.abs((rightTip.x * dy2 + rightTip.y * dx2 + lineConstant2) / sq2);
    }

    /**
     * Computes the bottomFoldPoint.x that calcFoldGeometry would produce without writing any field
     * (400 in the calcFoldGeometry example); updateCurlPosition uses it to test limits before
     * committing.
     */
    private float calcFoldEdgeX(PointF touchPoint, PointF pageCorner) {
        PointF midPoint = new PointF();
        PointF horizontalFoldPoint = new PointF();

        midPoint.x = (touchPoint.x + pageCorner.x) / 2f;
        midPoint.y = (touchPoint.y + pageCorner.y) / 2f;

        horizontalFoldPoint.x = midPoint.x - (pageCorner.y - midPoint.y) * (pageCorner.y - midPoint.y) / (pageCorner.x - midPoint.x);
        horizontalFoldPoint.y = pageCorner.y;

        return horizontalFoldPoint.x - (pageCorner.x - horizontalFoldPoint.x) / 2;
    }

    /**
     * Computes horizontalFoldPoint.x without writing any field; 600 in the calcFoldGeometry
     * example.
     */
    private float calcFoldX(PointF touchPoint, PointF pageCorner) {
        PointF midPoint = new PointF();
        PointF horizontalFoldPoint = new PointF();

        midPoint.x = (touchPoint.x + pageCorner.x) / 2f;
        midPoint.y = (touchPoint.y + pageCorner.y) / 2f;

        horizontalFoldPoint.x = midPoint.x - (pageCorner.y - midPoint.y) * (pageCorner.y - midPoint.y) / (pageCorner.x - midPoint.x);
        horizontalFoldPoint.y = pageCorner.y;

        return horizontalFoldPoint.x;
    }

    /**
     * Frees the bitmaps when the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recycleBitmaps();
    }

    /**
     * Recycles each bitmap once and clears its field. When computeScroll has made currentPage and
     * nextPage the same object, the isRecycled check skips the second recycle. drawCurrentPage and
     * drawNextPage use these fields without null checks, so new bitmaps must come through a setter
     * before the view draws again.
     */
    public void recycleBitmaps() {
        if (currentPage != null && !currentPage.isRecycled()) {
            currentPage.recycle();
            currentPage = null;
        }

        if (nextPage != null && !nextPage.isRecycled()) {
            nextPage.recycle();
            nextPage = null;
        }

        if (backPage != null && !backPage.isRecycled()) {
            backPage.recycle();
            backPage = null;
        }
    }
}
