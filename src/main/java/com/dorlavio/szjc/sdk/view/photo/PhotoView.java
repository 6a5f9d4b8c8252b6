/*
 * Shows an image through three matrices. base fits the drawable into the view, zoom holds the
 * user's scale and pan, and shown is base followed by zoom. Pinch and double tap change zoom, and
 * drags move it while zoomed. Every change goes through apply, which pulls the photo back to cover
 * or centre in the view before setting the matrix. A new drawable resets zoom, and fitting waits
 * until both a drawable and a laid-out size exist.
 */
package com.dorlavio.szjc.sdk.view.photo;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that fits its photo and lets it be zoomed (pinch, double tap) and moved; a
 * single tap on the photo goes to the PhotoTapListener.
 */
public class PhotoView extends ImageView {
    /**
     * Largest zoom, relative to the fitted photo.
     */
    private static final float MAX_SCALE = 4f;

    private final Matrix base = new Matrix();
    private final Matrix zoom = new Matrix();
    private final Matrix shown = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private PhotoTapListener tapListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The image matrix set in apply takes effect only with the MATRIX scale type.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector see the rest of the gesture, which
                // taps, double taps and scrolls need.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF r = getDisplayRect();
                if (tapListener != null && r != null && r.contains(e.getX(), e.getY())) {
                    // Converts the tap to fractions of the shown photo: with left 100 and width
                    // 800, x = 500 gives 0.5.
                    tapListener.onPhotoTap(PhotoView.this, (e.getX() - r.left) / r.width(), (e.getY() - r.top) / r.height());
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Scales up to 1.01 count as fitted, which absorbs float error. A zoomed photo
                // returns to the fit, and a fitted one doubles around the tap.
                if (getScale() > 1.01f) {
                    zoom.reset();
                    apply();
                } else {
                    zoomBy(2f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (getScale() <= 1.01f) {
                    return false;
                }
                // dx and dy are the distance scrolled since the last event and run opposite to the
                // finger, hence the negation.
                zoom.postTranslate(-dx, -dy);
                apply();
                return true;
            }
        });
    }

    public void setOnPhotoTapListener(PhotoTapListener listener) {
        tapListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable starts at the fit, without the previous zoom.
        zoom.reset();
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Fitting is done here too, because a drawable set before layout could not be fitted at
        // that time.
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Two fingers also keep the parent from intercepting, so a pinch that starts at the fit is
        // not taken for a swipe.
        if (getParent() != null) {
            // while zoomed in the photo takes the drags, so the pager does not turn
            getParent().requestDisallowInterceptTouchEvent(getScale() > 1.01f || event.getPointerCount() > 1);
        }
        // Always consumes the event so the detectors keep receiving the whole gesture.
        return true;
    }

    private float getScale() {
        float[] v = new float[9];
        zoom.getValues(v);
        // Only zoom's x scale is read; the base fit is left out, so 1 means fitted, and scaling is
        // always uniform.
        return v[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float fx, float fy) {
        // Example: at scale 3, a pinch factor of 2 is capped at 4, so f = 4/3 is applied around
        // the focus point.
        float target = Math.max(1f, Math.min(MAX_SCALE, getScale() * factor));
        float f = target / getScale();
        zoom.postScale(f, f, fx, fy);
        apply();
    }

    /** Fits the photo into the view, centred. */
    private void fit() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) {
            return;
        }
        base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        apply();
    }

    /** Keeps the zoomed photo covering the view where it can, then shows it. */
    private void apply() {
        shown.set(base);
        shown.postConcat(zoom);
        RectF r = getDisplayRect();
        if (r != null) {
            // A photo narrower than the view is centred. A wider one has any edge that has come
            // inside the view pulled back to it: a 2000 px photo at left 100 in a 1000 px view
            // moves by -100.
            float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
                    : r.left > 0 ? -r.left : r.right < getWidth() ? getWidth() - r.right : 0;
            float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
                    : r.top > 0 ? -r.top : r.bottom < getHeight() ? getHeight() - r.bottom : 0;
            // The correction goes into zoom so that later gestures start from the corrected
            // position, and shown is then rebuilt from it.
            zoom.postTranslate(dx, dy);
            shown.set(base);
            shown.postConcat(zoom);
        }
        setImageMatrix(shown);
    }

    private RectF getDisplayRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // The drawable's bounds in view coordinates under the current shown matrix, used for both
        // tap fractions and edge correction.
        shown.mapRect(r);
        return r;
    }
}
