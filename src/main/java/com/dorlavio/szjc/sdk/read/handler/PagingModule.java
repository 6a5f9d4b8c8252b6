/*
 * Drives a page-curl animation over a PDF view. interceptListener looks at touches on the
 * SlidingPdfView container and decides, from the swipe distance and the side the finger is on,
 * whether a page turn starts, and it prepares a PageCurlView while still hidden. touchListener
 * then feeds moves and the release to that curl view and, after a delay, moves the PDFViewCtrl one
 * page in portrait or two in landscape. The bitmap slots are shared public fields. setupFlipView
 * and showFlipView read them and substitute plain placeholders for empty slots, and
 * pagingUtil.refreshPages is called after turns, resets and page changes. setPdfViewCtrl and
 * loadModule must run before touches can turn pages, because loadModule registers the page
 * listener and creates the handler that the delayed page moves are posted to.
 */
package com.dorlavio.szjc.sdk.read.handler;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zaltero.sdk.PDFViewCtrl;
import com.zaltero.uiextensions.utils.OnPageEventListener;
import com.zaltero.uiextensions.utils.UIToast;
import com.dorlavio.szjc.sdk.read.activity.ReadActivity;
import com.dorlavio.szjc.sdk.read.utils.PageRenderer;
import com.dorlavio.szjc.sdk.read.view.PageCurlView;
import com.dorlavio.szjc.sdk.read.view.SlidingPdfView;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.pdf.module.PdfModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PagingModule implements PdfModule {
    /**
     * Set by setPdfViewCtrl and nulled in unloadModule; the touch listeners dereference it without
     * a null check.
     */
    public PDFViewCtrl pdfViewCtrl;
    /**
     * Pixel size of one page, refreshed from getPageViewRect in setupFlipView and showFlipView;
     * createPageBitmap and updateLayoutMetrics use these, and the intercept treats a page whose
     * current width differs from pageWidth as zoomed.
     */
    public int pageWidth;
    public int pageHeight;
    public PageCurlView flipView;
    /**
     * currentBitmap, middleBitmap and farBitmap are the slots handed to the curl view for one
     * gesture, and the remaining six are neighbour caches they are copied from; clearBitmaps nulls
     * all nine.
     */
    public Bitmap currentBitmap;
    public Bitmap middleBitmap;
    public Bitmap farBitmap;
    public Bitmap prevBitmap;
    public Bitmap leftBackBitmap;
    public Bitmap leftPageBitmap;
    public Bitmap nextBitmap;
    public Bitmap nextBackBitmap;
    public Bitmap nextBackupBitmap;
    public int screenWidth;
    public int screenHeight;
    /**
     * True for any orientation other than portrait; in landscape a turn moves two pages and the
     * curl view is twice the page width plus 4 pixels wide.
     */
    public boolean landscape = false;
    /**
     * Set once showFlipView has handed bitmaps to the curl view, and cleared on a release after a
     * move, so each gesture assigns the slots only once.
     */
    private boolean bitmapsReady = false;
    public boolean needsRefresh = false;
    /**
     * Set by reset so that the first swipe afterwards may turn a page even when pageWidth is
     * stale; cleared as soon as such a swipe is accepted.
     */
    private boolean restoring = false;
    private boolean moved = false;
    /**
     * Time of the last swipe that passed the slop test, used by checkFastSwitch for its 1000 ms
     * window.
     */
    private long lastSwipeTime = 0;
    public boolean fastSwitch = false;
    /**
     * False while a move is being tracked and true from the release on.
     */
    public boolean pageTurning = false;
    /**
     * When true, setupFlipView takes the cached neighbour bitmap instead of a new placeholder.
     */
    public boolean bitmapsCached = false;
    private int swipeDirection;
    private int horizontalMargin;
    private int verticalMargin;
    private int screenCenterX;
    private int bottomY;
    /**
     * Raw screen coordinates recorded at ACTION_DOWN; the slop test and the direction are measured
     * from them.
     */
    private float touchStartX;
    private float touchStartY;
    /**
     * The intercept's answer for the current event, reset to false on every DOWN.
     */
    private boolean consumeTouch;
    private WeakReference<ReadActivity> activityRef;
    private Context appContext;
    private PagingHandler handler;
    /**
     * Raw position, truncated to whole pixels, where the intercept accepted the swipe;
     * touchListener measures its 5-pixel move threshold from here.
     */
    private float downX;
    private float downY;

    private SlidingPdfView slidingView;

    public ExecutorService executor;
    WeakReference<PagingModule> selfRef;
    PagingModule self;

    public PageRenderer pagingUtil;

    /**
     * Bound to the looper of the thread that calls loadModule and holding the module only weakly;
     * it carries the delayed page moves and the flip-view hiding posted as runnables.
     */
    private static class PagingHandler extends Handler {
        WeakReference<PagingModule> pagingRef;

        public PagingHandler(PagingModule module) {
            pagingRef = new WeakReference<PagingModule>(module);
        }

        @Override
        public void handleMessage(Message msg) {
            PagingModule module = pagingRef.get();
            switch (msg.what) {
                default:
            }
        }
    }

    /**
     * Both touch listeners are attached immediately, but handler exists only after loadModule, and
     * the page listener is registered only there.
     */
    public PagingModule(ReadActivity activity, SlidingPdfView view) {
        activityRef = new WeakReference<ReadActivity>(activity);
        appContext = activity.getApplicationContext();
        slidingView = view;

        slidingView.setInterceptTouchEvent(interceptListener);
        slidingView.setOnTouchEventListener(touchListener);

        executor = Executors.newFixedThreadPool(5);
        // Only portrait counts as not landscape, so an undefined orientation is treated as
        // landscape.
        landscape = activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;

        this.selfRef = new WeakReference<PagingModule>(this);
        this.self = selfRef.get();

        // Starts true, so the first onPageChanged renders the pages when page curl is enabled.
        needsRefresh = true;
        pagingUtil = new PageRenderer(this);
    }


    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean loadModule() {
        pdfViewCtrl.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        pdfViewCtrl.registerPageEventListener(pageListener);

        handler = new PagingHandler(this);
        return true;
    }

    @Override
    public boolean unloadModule() {
        // Unregistering first and dropping every queued runnable means no delayed gotoPage or hide
        // runs against a nulled pdfViewCtrl.
        pdfViewCtrl.unregisterPageEventListener(pageListener);

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
        pdfViewCtrl = null;
        activityRef = null;
        return true;
    }

    @Override
    public String getName() {
        return "MODULE_NAME_PAGING_MODULE";
    }

    @Override
    public void setPdfViewCtrl(PDFViewCtrl pdfViewCtrl) {
        this.pdfViewCtrl = pdfViewCtrl;
    }

    @Override
    public void setUIExtensionsManager(PDFViewCtrl.UIExtensionsManager uiExtensionsManager) {

    }

    /**
     * Decides for each event whether the container takes over the touch stream. DOWN records the
     * start and gives the stream back. Each MOVE re-evaluates: nothing is taken while auto refresh
     * is on or isLogEnabled is false, and a move still inside the touch slop on both axes only
     * sets debug mode from its horizontal direction. A larger move prepares the curl view on the
     * side where the finger now is and takes the stream unless the swipe is a fast switch.
     */
    private SlidingPdfView.InterceptListener interceptListener = new SlidingPdfView.InterceptListener() {
        @Override
        public boolean intercept(MotionEvent ev) {
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    touchStartX = ev.getRawX();
                    touchStartY = ev.getRawY();
                    consumeTouch = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (SessionManager.getInstance().isAutoRefresh() || !SessionManager.getInstance().isLogEnabled()) {
                        consumeTouch = false;
                        return consumeTouch;
                    }

                    // Example: with a slop of 16 pixels, a move of 10 on both axes stays in this
                    // branch, while 20 on either axis goes on to the turn logic.
                    if (!(Math.abs(touchStartX - ev.getRawX()) >= ViewConfiguration
                            .get(appContext).getScaledTouchSlop())
                            && !(Math.abs(touchStartY - ev.getRawY()) >= ViewConfiguration
                            .get(appContext).getScaledTouchSlop())) {
                        // A finger left of its start sets debug mode off, and right of it sets it
                        // on; exactly zero leaves it unchanged.
                        if (touchStartX - ev.getRawX() > 0) {
                            SessionManager.getInstance().setDebugMode(false);
                        } else if (touchStartX - ev.getRawX() < 0) {
                            SessionManager.getInstance().setDebugMode(true);
                        }
                        consumeTouch = false;
                        return consumeTouch;
                    } else {
                        // The metrics are computed here with the previous pageWidth; setupFlipView
                        // recomputes them after it reads the new page size.
                        updateLayoutMetrics();

                        downX = (int) ev.getRawX();
                        downY = (int) ev.getRawY();
                        final Rect view = pdfViewCtrl.getPageViewRect(pdfViewCtrl.getCurrentPage() + 1);
                        // only turn pages when not pinch-zooming and the page is at its fitted width
                        if (ev.getPointerCount() != 2 && (restoring || view.width() - pageWidth == 0)) {

                            restoring = false;
                            float dx = downX - touchStartX;

                            // A positive dx means the finger moved right, which maps to the
                            // previous page; for example, a start at 500 and a finger at 540 give
                            // dx 40 and DIRECTION_LEFT.
                            swipeDirection = directionFor(dx);

                            // A swipe within a second of the previous one leaves the touch to the
                            // child view, so quick repeated swipes skip the curl animation.
                            if (checkFastSwitch()) {
                                consumeTouch = false;
                                return consumeTouch;
                            }

                            if (activityRef.get().isTopBarVisible()) {
                                activityRef.get().animateBars(true);
                            }

                            // The curl corner follows where the finger is now, not the swipe
                            // direction: on a 1080-pixel-wide screen, x 700 prepares the
                            // lower-right curl and x 300 the lower-left.
                            if (downX >= screenWidth / 2) {
                                setupFlipView(slidingView, "right");
                                if (fastSwitch && swipeDirection == DIRECTION_RIGHT) {

                                } else {
                                    consumeTouch = true;
                                }
                            } else if (downX < screenWidth / 2) {
                                setupFlipView(slidingView, "left");
                                if (fastSwitch && swipeDirection == DIRECTION_LEFT) {

                                } else {
                                    consumeTouch = true;
                                }

                            } else {
                                consumeTouch = true;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:

                    break;
            }
            return consumeTouch;
        }
    };

    public boolean isLandscape() {
        return landscape;
    }

    /**
     * Handles the stream after the container has taken it. MOVE and UP first refuse a turn past
     * either end of the document with a toast. A MOVE farther than 5 pixels from the accepted
     * point shows the curl view with its bitmaps and forwards the event. On a real move with page
     * curl enabled, UP refreshes the pages and posts the page change after an animation delay,
     * then always forwards the release to the curl view.
     */
    private SlidingPdfView.TouchListener touchListener = new SlidingPdfView.TouchListener() {
        @Override
        public boolean touch(MotionEvent ev) {

            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    pageTurning = false;
                    if (flipView != null) {
                        if (flipView.getStyle().equals("STYLE_LOWER_RIGHT") && swipeDirection == DIRECTION_RIGHT) {
                            // Landscape shows two pages at a time, so the last turnable position
                            // is pageCount - 2; for example, with 10 pages, currentPage 8 shows
                            // the toast.
                            int factor = landscape ? 2 : 1;
                            if (pdfViewCtrl.getCurrentPage() == pdfViewCtrl.getPageCount() - factor) {
                                UIToast.getInstance(appContext).show("已是最后页！");
                                return true;
                            }
                        } else if (flipView.getStyle().equals("STYLE_LOWER_LEFT") && swipeDirection == DIRECTION_LEFT) {
                            if (pdfViewCtrl.getCurrentPage() == 0) {
                                UIToast.getInstance(appContext).show("这是第一页！");
                                return true;
                            }
                        }
                    }

                    // The threshold is more than 5 pixels on either axis from downX/downY; for
                    // example, a 4-pixel drift falls through to the release handling.
                    if (Math.abs(ev.getRawX() - downX) > 5 || Math.abs(ev.getRawY() - downY) > 5) {
                        moved = true;


                        if (flipView != null) {
                            if (flipView.getStyle().equals("STYLE_LOWER_RIGHT") && swipeDirection == DIRECTION_RIGHT) {
                                showFlipView(pdfViewCtrl.getCurrentPage());
                                flipView.onTouchEvent(ev);
                                return true;
                            } else if (flipView.getStyle().equals("STYLE_LOWER_LEFT") && swipeDirection == DIRECTION_LEFT) {
                                showFlipView(pdfViewCtrl.getCurrentPage());
                                flipView.onTouchEvent(ev);
                                return true;
                            }
                        }
                        // A move whose curl style and swipe direction disagree is still reported
                        // as handled.
                        return true;
                    }
                    // a move within 5px is handled like a release

                case MotionEvent.ACTION_UP:
                    pageTurning = true;
                    if (flipView != null) {
                        if (flipView.getStyle().equals("STYLE_LOWER_RIGHT") && swipeDirection == DIRECTION_RIGHT) {
                            int factor = landscape ? 2 : 1;
                            if (pdfViewCtrl.getCurrentPage() == pdfViewCtrl.getPageCount() - factor) {
                                UIToast.getInstance(appContext).show("已是最后页！");
                                return true;
                            }
                        } else if (flipView.getStyle().equals("STYLE_LOWER_LEFT") && swipeDirection == DIRECTION_LEFT) {
                            if (pdfViewCtrl.getCurrentPage() == 0) {
                                UIToast.getInstance(appContext).show("这是第一页！");
                                return true;
                            }
                        }
                    }


                    if (Math.abs(ev.getRawX() - downX) > 5 || Math.abs(ev.getRawY() - downY) > 5) {

                        // Delay before the page actually changes, so the curl animation plays
                        // first; landscape waits twice as long.
                        int time = landscape ? 600 : 300;

                        flipView.setFocusable(false);
                        slidingView.setFocusable(false);

                        if (flipView != null) {
                            if (SessionManager.getInstance().pageCurlEnabled) {

                                if (flipView.cornerStyle.equals("STYLE_LOWER_RIGHT") && swipeDirection == DIRECTION_RIGHT) {
                                    pagingUtil.refreshPages();
                                    // currentPage is read when the runnable runs, so in landscape
                                    // a right turn from page 4 goes to page 6 after 600 ms.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (landscape) {
                                                pdfViewCtrl.gotoPage(pdfViewCtrl.getCurrentPage() + 2);
                                            } else {
                                                pdfViewCtrl.gotoNextPage();
                                            }
                                        }
                                    }, time);

                                } else if (flipView.cornerStyle.equals("STYLE_LOWER_LEFT") && swipeDirection == DIRECTION_LEFT) {
                                    pagingUtil.refreshPages();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (landscape) {
                                                pdfViewCtrl.gotoPage(pdfViewCtrl.getCurrentPage() - 2);
                                            } else {
                                                pdfViewCtrl.gotoPrevPage();
                                            }
                                        }
                                    }, time);

                                }

                            }
                        }
                    }
                    // Forwarded for every release that passed the end checks, including short taps
                    // and turns made with page curl disabled.
                    flipView.onTouchEvent(ev);

                    if (moved) {

                        // Clearing the flag lets the next gesture's showFlipView reassign the
                        // slots from the caches.
                        bitmapsReady = false;
                        moved = false;
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:

                    break;
            }

            return true;
        }

    };

    // swipe directions: 'l' (108) toward the previous page, 'r' (114) toward the next page
    private static final int DIRECTION_LEFT = 108;
    private static final int DIRECTION_RIGHT = 114;

    /**
     * Does its work only while the curl view is hidden, so the repeated MOVE events of one gesture
     * set it up once. It takes the page size from mPage's rect and, unless bitmapsReady is set,
     * fills the draw slots from the neighbour caches that match the style and orientation, with a
     * placeholder for each null cache. Landscape hands the curl view three bitmaps and portrait
     * two.
     */
    private void showFlipView(int mPage) {
        if (flipView.getVisibility() != View.VISIBLE) {
            Rect rect = pdfViewCtrl.getPageViewRect(mPage);
            pageWidth = rect.width();
            pageHeight = rect.height();

            if (landscape) {
                if (flipView.getStyle().equals("STYLE_LOWER_RIGHT")) {
                    if (!bitmapsReady) {
                        if (nextBitmap != null) {
                            currentBitmap = nextBitmap;
                        } else {
                            currentBitmap = createPageBitmap();
                        }
                        if (nextBackupBitmap != null) {
                            middleBitmap = nextBackupBitmap;
                        } else {
                            middleBitmap = createPageBitmap();
                        }
                        if (nextBackBitmap != null) {
                            farBitmap = nextBackBitmap;
                        } else {
                            farBitmap = createPageBitmap();
                        }
                        flipView.setPageBitmaps(currentBitmap, middleBitmap, farBitmap);
                        bitmapsReady = true;
                    }
                } else if (flipView.getStyle().equals("STYLE_LOWER_LEFT")) {
                    if (!bitmapsReady) {

                        if (prevBitmap != null) {
                            currentBitmap = prevBitmap;
                        } else {
                            currentBitmap = createPageBitmap();
                        }
                        if (leftPageBitmap != null) {
                            middleBitmap = leftPageBitmap;
                        } else {
                            middleBitmap = createPageBitmap();
                        }
                        if (leftBackBitmap != null) {
                            farBitmap = leftBackBitmap;
                        } else {
                            farBitmap = createPageBitmap();

                        }
                        flipView.setPageBitmaps(currentBitmap, middleBitmap, farBitmap);
                        bitmapsReady = true;
                    }
                }
            } else {
                if (flipView.getStyle().equals("STYLE_LOWER_RIGHT")) {
                    if (!bitmapsReady) {
                        if (prevBitmap != null) {
                            currentBitmap = prevBitmap;
                        } else {
                            currentBitmap = createPageBitmap();
                        }
                        if (nextBitmap != null) {
                            middleBitmap = nextBitmap;
                        } else {
                            middleBitmap = createPageBitmap();

                        }
                        flipView.setCurrentAndNextPage(currentBitmap, middleBitmap);
                        bitmapsReady = true;
                    }
                } else if (flipView.getStyle().equals("STYLE_LOWER_LEFT")) {
                    if (!bitmapsReady) {
                        if (prevBitmap != null) {
                            currentBitmap = prevBitmap;
                        } else {
                            currentBitmap = createPageBitmap();
                        }
                        if (leftBackBitmap != null) {
                            middleBitmap = leftBackBitmap;
                        } else {
                            middleBitmap = createPageBitmap();
                        }
                        flipView.setCurrentAndNextPage(currentBitmap, middleBitmap);
                        bitmapsReady = true;
                    }
                }
            }

            flipView.setVisibility(View.VISIBLE);
        }
    }

    public void hideFlipView() {
        // The zero delay defers the hide to the handler's queue, behind work already posted;
        // handler must exist, so loadModule must have run.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (flipView != null) {
                    if (flipView.getVisibility() == View.VISIBLE) {
                        flipView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }, 0);
    }

    public void hideFlipViewLater() {
        // Behaves the same as hideFlipView: the hide is posted with zero delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (flipView != null) {
                    if (flipView.getVisibility() == View.VISIBLE) {
                        flipView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }, 0);
    }

    /**
     * Prepares the curl view for one gesture without showing it. It refreshes the page size and
     * screen metrics, creates the view only if none exists, sets the corner style from the side,
     * and seeds both of its pages with one bitmap, cached or placeholder. The view is created once
     * and kept; reset nulls it, which is how new sizes reach a fresh view.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void setupFlipView(ViewGroup parent, String corner) {

        Rect rect = pdfViewCtrl.getPageViewRect(pdfViewCtrl.getCurrentPage() + 1);
        pageWidth = rect.width();
        pageHeight = rect.height();

        updateLayoutMetrics();
        // In landscape the view is offset by horizontalMargin to line up with the centred spread;
        // for example, a 2000-pixel screen and 900-pixel pages give a margin of 100.
        int leftMargin = landscape ? horizontalMargin : 0;

        if (flipView == null) {
            if (landscape) {

                flipView = new PageCurlView(appContext, pageWidth * 2 + 4, pageHeight, this);

            } else {
                flipView = new PageCurlView(appContext, pageWidth, pageHeight, this);

            }
            RelativeLayout.LayoutParams arParams = new RelativeLayout.LayoutParams(0, 0);
            arParams.addRule(RelativeLayout.CENTER_VERTICAL);
            arParams.setMargins(leftMargin, 0, 0, 0);
            parent.addView(flipView, arParams);
        }

        if (corner.equals("right")) {
            flipView.setStyle("STYLE_LOWER_RIGHT");
        } else {
            flipView.setStyle("STYLE_LOWER_LEFT");
        }

        if (landscape) {
            if (flipView.cornerStyle.equals("STYLE_LOWER_RIGHT")) {

                if (bitmapsCached) {
                    currentBitmap = nextBitmap;
                } else {
                    currentBitmap = createPageBitmap();
                }
            } else {

                if (bitmapsCached) {
                    currentBitmap = prevBitmap;
                } else {

                    currentBitmap = createPageBitmap();
                }

            }
        } else {
            if (bitmapsCached) {
                currentBitmap = prevBitmap;
            } else {
                currentBitmap = createPageBitmap();
            }
        }

        flipView.setCurrentAndNextPage(currentBitmap, currentBitmap);
        // Left GONE so that showFlipView, which runs only while the view is hidden, does the full
        // bitmap setup on the first real move.
        flipView.setVisibility(View.GONE);
    }

    /**
     * Re-reads the orientation, recycles and drops the curl view so the next swipe builds one with
     * current sizes, empties every bitmap slot, and re-renders unless auto refresh is on or page
     * curl is off. restoring lets the next swipe turn the page even before pageWidth matches the
     * new layout.
     */
    public void reset() {

        restoring = true;

        landscape = appContext.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;

        if (flipView != null) {
            flipView.setVisibility(View.INVISIBLE);
            flipView.recycleBitmaps();
        }
        flipView = null;
        needsRefresh = true;
        clearBitmaps();
        if (!SessionManager.getInstance().isAutoRefresh()) {
            if (SessionManager.getInstance().pageCurlEnabled) {
                pagingUtil.refreshPages();
            }
        }

    }

    /**
     * Every call updates the timestamp, so a chain of swipes each less than a second apart all
     * count as fast. Example: swipes at 0, 800 and 2500 ms return false, true and false.
     */
    private boolean checkFastSwitch() {
        if (System.currentTimeMillis() - lastSwipeTime < 1000) {
            consumeTouch = false;

            if (flipView != null) {
                flipView.setVisibility(View.GONE);
                flipView.stopScroll();

            }

            lastSwipeTime = System.currentTimeMillis();
            fastSwitch = true;
        } else {
            fastSwitch = false;
            lastSwipeTime = System.currentTimeMillis();
        }

        return fastSwitch;
    }

    private int directionFor(float dx) {
        return (dx > 0) ? (DIRECTION_LEFT) : (DIRECTION_RIGHT);
    }

    /**
     * Placeholder of page size filled with a flat colour. ARGB_8888 uses 4 bytes per pixel, so a
     * 900x1200 page takes about 4.3 MB. Bitmap.createBitmap throws if pageWidth or pageHeight is
     * 0, so the page size must be read first.
     */
    public Bitmap createPageBitmap() {
        Bitmap result = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.parseColor("#EAF0EE"));
        return result;
    }

    public int getHorizontalMargin() {
        return horizontalMargin;
    }

    public int getVerticalMargin() {
        return verticalMargin;
    }

    /**
     * Reads the display size from the activity's window manager and derives margins from the
     * current page size: horizontalMargin centres a two-page spread and verticalMargin centres one
     * page. Example: a 1920x1080 screen with 800x1000 pages gives horizontalMargin 160,
     * verticalMargin 40 and bottomY 1040.
     */
    private void updateLayoutMetrics() {
        WindowManager manager = activityRef.get().getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;

        if (hasNavigationBar(appContext)) {
            horizontalMargin = (screenWidth - getActionBarHeight(activityRef.get()) - pageWidth * 2) / 2;
            horizontalMargin = (screenWidth - pageWidth * 2) / 2;
        } else {
            horizontalMargin = (screenWidth - pageWidth * 2) / 2;
        }
        screenCenterX = screenWidth / 2;
        verticalMargin = (screenHeight - pageHeight) / 2;
        bottomY = screenHeight - verticalMargin;
    }

    /**
     * Starts from the framework's config_showNavigationBar resource, then lets the
     * qemu.hw.mainkeys system property, read by reflection, override it: "1" means no bar and "0"
     * forces one. Any other value, or a reflection failure, keeps the resource value.
     */
    public static boolean hasNavigationBar(Context context) {
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNavBar = false;
        if (id > 0) {
            hasNavBar = rs.getBoolean(id);
        }

        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavBar = true;
            }
        } catch (Exception e) {

        }

        return hasNavBar;
    }

    /**
     * Returns 0 when the theme does not resolve actionBarSize.
     */
    public static int getActionBarHeight(Activity mAct) {
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        if (mAct.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, mAct.getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }


    /**
     * Only drops the references without recycling them; showFlipView then uses placeholders for
     * the empty slots.
     */
    public void clearBitmaps() {
        currentBitmap = null;
        middleBitmap = null;
        farBitmap = null;
        prevBitmap = null;
        leftBackBitmap = null;
        leftPageBitmap = null;
        nextBitmap = null;
        nextBackBitmap = null;
        nextBackupBitmap = null;
    }

    /**
     * After each page change it makes both views focusable again, since a turn release made them
     * unfocusable, and refreshes the pages when needsRefresh is set and page curl is on. After a
     * fast switch it also removes queued messages with what 0, empties the bitmap slots and
     * schedules another refresh 500 ms later.
     */
    private PDFViewCtrl.IPageEventListener pageListener = new OnPageEventListener() {
        @Override
        public void onPageChanged(int oldIndex, int currentIndex) {
            slidingView.setFocusable(true);
            if (flipView != null) {
                flipView.setFocusable(true);
            }

            if (needsRefresh) {
                if (SessionManager.getInstance().pageCurlEnabled) {
                    pagingUtil.refreshPages();
                }
            }

            if (fastSwitch) {
                if (SessionManager.getInstance().pageCurlEnabled) {
                    handler.removeMessages(0);
                    clearBitmaps();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pagingUtil.refreshPages();
                        }
                    }, 500);
                }
            }
        }
    };


}
