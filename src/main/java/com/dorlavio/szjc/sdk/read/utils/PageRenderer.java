/*
 * Keeps the reader's cached page bitmaps on the PagingModule in step with the current page and
 * renders missing ones with the Zaltero PDF SDK. refreshPages runs on the module's executor: it
 * settles the target page, then either clears the slots and queues all neighbouring pages (full
 * refresh) or, after a page turn, moves existing bitmaps along and queues only pages that entered
 * the window. The queue is then drained, each entry rendered by renderPage into the handler slot
 * named by its type, sized to the handler's pageWidth and pageHeight set earlier in the same pass.
 */
package com.dorlavio.szjc.sdk.read.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.zaltero.sdk.PDFException;
import com.zaltero.sdk.common.Progressive;
import com.zaltero.sdk.common.Renderer;
import com.zaltero.sdk.common.fxcrt.Matrix2D;
import com.zaltero.sdk.pdf.PDFPage;
import com.dorlavio.szjc.sdk.event.StringHolder;
import com.dorlavio.szjc.sdk.read.bean.RenderPage;
import com.dorlavio.szjc.sdk.read.bean.RenderPageBean;
import com.dorlavio.szjc.sdk.read.handler.PagingModule;
import com.dorlavio.szjc.sdk.util.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Manages page bitmap rendering queue and lifecycle.
 */
public class PageRenderer {

    /**
     * Type tags say which handler slot a queued render fills, as the drain loop matches them:
     * CURRENT to currentBitmap, PREV_ONE to leftBackBitmap (page -1), PREV_FOUR to leftPageBitmap
     * (page -2), NEXT_ONE to nextBitmap, NEXT_TWO to nextBackBitmap and NEXT_THREE to
     * nextBackupBitmap.
     */
    private int TYPE_CURRENT = 1;
    private static int TYPE_PREV_TWO = 2;
    private static int TYPE_PREV_THREE = 3;
    private static int TYPE_PREV_ONE = 4;
    private static int TYPE_PREV_FOUR = 5;
    private static int TYPE_NEXT_ONE = 6;
    private static int TYPE_NEXT_TWO = 7;
    private static int TYPE_NEXT_THREE = 8;

    private PagingModule handler;
    /**
     * Gets one entry per rendered page, holding its renderer and progressive; this class only
     * appends to it.
     */
    List<RenderPage> renderPages = new ArrayList<>();
    /**
     * Filled by queueRender and emptied at the end of each refreshPages pass.
     */
    public PageQueue pageQueue = new PageQueue();
    /**
     * Target page the current pass works from, written on the executor thread.
     */
    private int currentPage;

    public PageRenderer(PagingModule handler) {
        this.handler = handler;
    }

    /** This method refreshes the whole screen pages on the current screen */
    public void refreshPages() {
        // A pending sync forces the full-refresh path below by dropping the flip view and cached
        // bitmaps and setting needsRefresh; the flag is then cleared so this happens once per
        // sync.
        if (SessionManager.getInstance().pendingSync) {
            handler.flipView = null;
            handler.needsRefresh = true;
            handler.clearBitmaps();
            SessionManager.getInstance().setPendingSync(false);
        }
        // Everything below, rendering included, runs on handler.executor after a 50 ms pause
        // rather than on the caller's thread.
        handler.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                currentPage = handler.pdfViewCtrl.getCurrentPage();
                // While a turn is under way and no full refresh or fast switch is due, the target
                // is one step past the view's current page in the turn direction, a lower-right
                // corner meaning forward: portrait page 7 becomes 8 or 6; landscape steps two,
                // giving 9 or 5. This needs flipView set whenever pageTurning is true.
                if (!handler.needsRefresh && handler.pageTurning && !handler.fastSwitch) {
                    if (handler.landscape) {
                        if (handler.flipView.cornerStyle.equals("STYLE_LOWER_RIGHT")) {
                            currentPage = currentPage + 2;
                        } else {
                            currentPage = currentPage - 2;
                        }
                    } else {
                        if (handler.flipView.cornerStyle.equals("STYLE_LOWER_RIGHT")) {
                            currentPage = currentPage + 1;
                        } else {
                            currentPage = currentPage - 1;
                        }
                    }
                }
                // Size comes from the view's current page, not the adjusted target; renderPage
                // scales every bitmap to it.
                Rect rect = handler.pdfViewCtrl.getPageViewRect(handler.pdfViewCtrl.getCurrentPage());
                handler.pageWidth = rect.width();
                handler.pageHeight = rect.height();
                // A height of 3000 or more or a zero width is not rendered with: a "NO"
                // StringHolder is posted and nothing is queued, which also keeps renderPage from
                // creating zero-sized bitmaps.
                if (handler.pageHeight >= 3000 || handler.pageWidth == 0) {
                    EventBus.getDefault().post(new StringHolder("NO"));
                } else {
                    SessionManager.getInstance().setAutoRefresh(false);
                    if (handler.currentBitmap != null) {
                        boolean needsRefresh = handler.needsRefresh;
                    }
                    // Full refresh: drop the cached bitmaps and queue all pages around the current one
                    if (handler.needsRefresh || handler.fastSwitch) {
                        // Debug mode clears the same slots and queues the same pages as the normal
                        // branch, only starting from the far next pages instead of the previous
                        // ones.
                        if (SessionManager.getInstance().debugMode) {
                            if (handler.landscape) {
                                handler.nextBackupBitmap = null;
                                handler.nextBackBitmap = null;
                                queueRender(TYPE_NEXT_THREE, currentPage + 3);
                                queueRender(TYPE_NEXT_TWO, currentPage + 2);
                            }
                            handler.nextBitmap = null;
                            handler.currentBitmap = null;
                            handler.leftBackBitmap = null;
                            queueRender(TYPE_NEXT_ONE, currentPage + 1);
                            queueRender(TYPE_CURRENT, currentPage);
                            queueRender(TYPE_PREV_ONE, currentPage - 1);
                            if (handler.landscape) {
                                handler.leftPageBitmap = null;
                                queueRender(TYPE_PREV_FOUR, currentPage - 2);
                            }
                        } else {
                            if (handler.landscape) {
                                handler.leftPageBitmap = null;
                                queueRender(TYPE_PREV_FOUR, currentPage - 2);
                            }
                            handler.leftBackBitmap = null;
                            handler.currentBitmap = null;
                            handler.nextBitmap = null;
                            queueRender(TYPE_PREV_ONE, currentPage - 1);
                            queueRender(TYPE_CURRENT, currentPage);
                            queueRender(TYPE_NEXT_ONE, currentPage + 1);
                            if (handler.landscape) {
                                handler.nextBackBitmap = null;
                                handler.nextBackupBitmap = null;
                                queueRender(TYPE_NEXT_TWO, currentPage + 2);
                                queueRender(TYPE_NEXT_THREE, currentPage + 3);
                            }
                        }
                        // Cleared so the next pass shifts bitmaps instead of re-rendering all of
                        // them.
                        handler.needsRefresh = false;
                        handler.fastSwitch = false;
                    } else if (handler.flipView != null) {
                        // Page turn: shift the cached bitmaps and queue the pages that came into range
                        if (handler.landscape) {
                            // Forward landscape turn: the old current and next become the left
                            // pair and the old nextBack becomes current, then the three pages
                            // after the target are queued, e.g. target 9 renders 10, 11 and 12.
                            if (handler.flipView.getStyle().equals("STYLE_LOWER_RIGHT")) {
                                handler.leftPageBitmap = null;
                                handler.leftBackBitmap = null;
                                handler.leftPageBitmap = handler.currentBitmap;
                                handler.leftBackBitmap = handler.nextBitmap;
                                handler.currentBitmap = handler.nextBackBitmap;
                                handler.nextBitmap = null;
                                handler.nextBackBitmap = null;
                                handler.nextBackupBitmap = null;
                                queueRender(TYPE_NEXT_ONE, currentPage + 1);
                                queueRender(TYPE_NEXT_TWO, currentPage + 2);
                                queueRender(TYPE_NEXT_THREE, currentPage + 3);
                            } else {
                                // Backward landscape turn mirrors this: the old current and next
                                // move to the next-back pair, the old leftBack becomes next, and
                                // the target and the two pages before it are queued, e.g. 5, 4 and
                                // 3.
                                handler.nextBackupBitmap = null;
                                handler.nextBackBitmap = null;
                                handler.nextBackupBitmap = handler.nextBitmap;
                                handler.nextBackBitmap = handler.currentBitmap;
                                handler.nextBitmap = handler.leftBackBitmap;
                                handler.currentBitmap = null;
                                handler.leftBackBitmap = null;
                                handler.leftPageBitmap = null;
                                queueRender(TYPE_CURRENT, currentPage);
                                queueRender(TYPE_PREV_ONE, currentPage - 1);
                                queueRender(TYPE_PREV_FOUR, currentPage - 2);
                            }
                        } else {
                            // Portrait forward turn: the old current moves to leftBack, and the
                            // target and the page after it are rendered again.
                            if (handler.flipView.getStyle().equals("STYLE_LOWER_RIGHT")) {
                                handler.leftBackBitmap = null;
                                handler.leftBackBitmap = handler.currentBitmap;
                                handler.currentBitmap = handler.nextBitmap;
                                handler.currentBitmap = null;
                                handler.nextBitmap = null;
                                queueRender(TYPE_CURRENT, currentPage);
                                queueRender(TYPE_NEXT_ONE, currentPage + 1);
                            } else {
                                // Portrait backward turn: the old current moves to next, and the
                                // target and the page before it are rendered again.
                                handler.nextBitmap = null;
                                handler.nextBitmap = handler.currentBitmap;
                                handler.currentBitmap = handler.leftBackBitmap;
                                handler.leftBackBitmap = null;
                                handler.leftBackBitmap = null;
                                queueRender(TYPE_CURRENT, currentPage);
                                queueRender(TYPE_PREV_ONE, currentPage - 1);
                            }
                        }
                    }
                    // Renders each queued page in turn on this thread and stores it by type; a
                    // cleared slot stays null until its render finishes.
                    while (!pageQueue.isEmpty()) {
                        RenderPageBean bean = (RenderPageBean) pageQueue.dequeue();
                        int bitmapType = bean.getBitmapType();
                        if (bitmapType == TYPE_PREV_FOUR) {
                            handler.leftPageBitmap = renderPage(bean.getPageInt());
                        } else if (bitmapType == TYPE_PREV_ONE) {
                            handler.leftBackBitmap = renderPage(bean.getPageInt());
                        } else if (bitmapType == TYPE_NEXT_ONE) {
                            handler.nextBitmap = renderPage(bean.getPageInt());
                        } else if (bitmapType == TYPE_CURRENT) {
                            handler.currentBitmap = renderPage(bean.getPageInt());
                        } else if (bitmapType == TYPE_NEXT_TWO) {
                            handler.nextBackBitmap = renderPage(bean.getPageInt());
                        } else if (bitmapType == TYPE_NEXT_THREE) {
                            handler.nextBackupBitmap = renderPage(bean.getPageInt());
                        }
                    }
                }
            }
        });
    }

    private void queueRender(int type, int page) {
        RenderPageBean bean = new RenderPageBean();
        bean.setBitmapType(type);
        bean.setPageInt(page);
        pageQueue.enqueue(bean);
    }

    /** Renders a page off-screen at twice its size and scales it to the page view size */
    public Bitmap renderPage(int pageIndex) {
        // bitmapsCached is false while a render runs, true only after a scaled bitmap is produced,
        // and false again on PDFException.
        handler.bitmapsCached = false;
        try {
            PDFPage pdfPage = loadPdfPage(pageIndex, 0);
            Bitmap bitmap = null;
            if (pdfPage != null) {
                // Drawn at twice the page's PDF size before being scaled down, e.g. a 600x800 page
                // draws into 1200x1600.
                Bitmap pageBitmap = Bitmap.createBitmap((int) pdfPage.getWidth() * 2, (int) pdfPage.getHeight() * 2, Bitmap.Config.ARGB_8888);
                if (pdfPage.hasTransparency()) {
                    // -1 as an ARGB int is opaque white, the background under the page content.
                    pageBitmap.eraseColor(-1);
                } else {
                    pageBitmap.eraseColor(-1);
                }
                // Maps the whole page onto the full double-size bitmap with no rotation.
                Matrix2D displayMatrix = pdfPage.getDisplayMatrix(0, 0, (int) pdfPage.getWidth() * 2, (int) pdfPage.getHeight() * 2, 0);
                Renderer renderer = new Renderer(pageBitmap, true);
                Progressive progressive = renderer.startRender(pdfPage, displayMatrix, null);
                renderPages.add(new RenderPage(renderer, progressive, false));
                int result = 1;
                // resume is called until it returns something other than 1; a final status of 0
                // drops pageBitmap and falls back to the placeholder below.
                while (result == 1) {
                    result = progressive.resume();
                }
                // Zaltero objects are released explicitly once the render loop ends.
                progressive.delete();
                if (result != 0) {
                    bitmap = pageBitmap;
                }
                renderer.delete();
                pdfPage.delete();
            }
            // A missing page or a render ending in status 0 becomes a plain #EAF0EE page at the
            // view size.
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(handler.pageWidth, handler.pageHeight, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.parseColor("#EAF0EE"));
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();
            // Scales to the view size: with the 1200x1600 bitmap above and a 300x400 view, both
            // factors are 0.25.
            matrix.postScale(((float) handler.pageWidth) / width, ((float) handler.pageHeight) / height);
            handler.bitmapsCached = true;
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        } catch (PDFException pe) {
            // A PDFException also yields the placeholder, returned unscaled at the view size with
            // bitmapsCached left false.
            pe.getLastError();
            Bitmap bitmap = Bitmap.createBitmap(handler.pageWidth, handler.pageHeight, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.parseColor("#EAF0EE"));
            handler.bitmapsCached = false;
            return bitmap;
        }
    }

    /**
     * Fetches the page from the view's document and, if it is not parsed yet, parses it with the
     * given flags by resuming until the status is not 1; the page is returned whatever the parse
     * ends with.
     */
    private PDFPage loadPdfPage(int pageIndex, int flags) throws PDFException {
        PDFPage pdfPage = handler.pdfViewCtrl.getDoc().getPage(pageIndex);
        if (!pdfPage.isParsed()) {
            Progressive progressive = pdfPage.startParse(flags, null, false);
            int result = 1;
            while (result == 1) {
                result = progressive.resume();
            }
        }
        return pdfPage;
    }
}
