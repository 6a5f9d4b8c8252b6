/*
 * Shows a popup with an image for one PDF annotation, placed by where that annotation appears on
 * screen. Every caller shares one instance through getInstance. showAnnotPopup stores its
 * arguments in fields, checks that the annotation is on the shown page or page pair, and maps its
 * rectangle into display coordinates. It then builds either an arrow popup (displayType 0) or a
 * centered, screen-fitted image popup (displayType 3). showDelayed and showOnPage reuse the stored
 * fields to redraw the popup after the page view changes. Dismiss listeners clear the stored
 * annotation unless dismissPopup asked to keep it.
 */
package com.dorlavio.szjc.sdk.read.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.zaltero.sdk.PDFException;
import com.zaltero.sdk.PDFViewCtrl;
import com.zaltero.sdk.common.fxcrt.RectF;
import com.zaltero.sdk.pdf.annots.Annot;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.player.view.PhotoShowActivity;
import com.dorlavio.szjc.sdk.util.ScreenUtil;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.sdk.view.photo.PhotoView;
import com.velvalix.frame.core.io.FileBytesReader;
import com.velvalix.frame.thread.ThreadHelper;
import com.scwang.smart.refresh.layout.util.SmartUtil;

import java.io.File;
import java.util.ArrayList;

public class AnnotPopup {
    /**
     * A value of 2 means two pages shown side by side; any other value is handled as a single
     * page.
     */
    private int layoutMode;
    /**
     * 0 selects the arrow popup and 3 the centered popup; any other value shows nothing.
     */
    private int displayType;
    private Context context;
    public PDFViewCtrl pdfViewCtrl;
    /**
     * Set to null when a popup is dismissed without keepAnnot; a null here makes isOutOfView
     * return true, so showOnPage does nothing.
     */
    public Annot annot;
    private PopupWindow popupWindow;
    private static AnnotPopup instance = null;
    private String imagePath;
    /**
     * Time of the previous tap on the arrow popup's image, used to detect a double tap within 300
     * ms.
     */
    private long lastClickTime = 0L;
    /**
     * The one delayed re-show queued on the main handler, kept so a newer showDelayed call can
     * cancel it.
     */
    private Runnable pendingShow;

    /**
     * Lazily creates the single shared instance, so each new show overwrites the state left by the
     * previous one.
     */
    public static AnnotPopup getInstance() {
        if (instance == null) {
            synchronized (AnnotPopup.class) {
                if (instance == null) {
                    instance = new AnnotPopup();
                }
            }
        }
        return instance;
    }

    /**
     * Fields are assigned before the null check so that showOnPage can later repeat the call with
     * the same values.
     */
    public void showAnnotPopup(Context context, Annot annot, PDFViewCtrl pdfViewCtrl, int pageIndex, int displayType, int layoutMode, String imagePath) {
        this.context = context;
        this.pdfViewCtrl = pdfViewCtrl;
        this.displayType = displayType;
        this.layoutMode = layoutMode;// 显示单页还是双页
        this.annot = annot;
        this.imagePath = imagePath;

        if (annot == null) {
            return;
        }

        try {
            // 2: 双页显示
            if (layoutMode == 2) {
                // pageIndex is the left page of the pair, so for pageIndex 4 an annotation on page
                // 4 or 5 is accepted.
                if (annot.getPage().getIndex() != pageIndex && annot.getPage().getIndex() != pageIndex + 1)
                    return;
            } else {
                if (annot.getPage().getIndex() != pageIndex)
                    return;
            }

            // 换得 批注的位置
            RectF rectF = annot.getRect();
            // The rectangle is copied into an Android RectF and converted in place, from PDF space
            // to page view and then to display view, both times with pageIndex; the shift for a
            // right-hand page is added later.
            android.graphics.RectF annotRect = new android.graphics.RectF(rectF.getLeft(), rectF.getTop(), rectF.getRight(), rectF.getBottom());
            pdfViewCtrl.convertPdfRectToPageViewRect(annotRect, annotRect, pageIndex);
            pdfViewCtrl.convertPageViewRectToDisplayViewRect(annotRect, annotRect, pageIndex);

            // 1,带按钮的箭头图片类型
            if (displayType == 0) {
                showArrowPopup(annotRect, pageIndex,annot);
            } else if (3 == displayType) {
                showDoublePopup(annotRect, pageIndex);
            }

        } catch (PDFException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the arrow popup: the image at its natural size with a small triangle pointing at the
     * annotation, placed above it if there is room, else below, else the full image viewer opens
     * instead.
     */
    private void showArrowPopup(android.graphics.RectF annotRect, int pageIndex,
                                Annot annot) {
        View vPopWnd = LayoutInflater.from(context).inflate(R.layout.pop_content_top_arrow_layout, null);
        SanJiaoView topsj = vPopWnd.findViewById(R.id.sanjiaoView);
        final SanJiaoView bottomsj = vPopWnd.findViewById(R.id.sanjiaoView2);
        RelativeLayout leftlayout = vPopWnd.findViewById(R.id.rl_tv);
        ImageView image_view = vPopWnd.findViewById(R.id.image_view);

        loadImage(imagePath, image_view);

        // The image is measured unconstrained and pinned to that size, so the later measure of the
        // whole popup reflects the image size.
        image_view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(image_view.getLayoutParams());
        margin.setMargins(0, 0, 0, 0);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
        layoutParams.width = image_view.getMeasuredWidth();
        layoutParams.height = image_view.getMeasuredHeight();
        image_view.setLayoutParams(layoutParams);

        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        int window_height = outSize.y;
        int window_width = outSize.x;
        // 双击图片时打开大图浏览
        image_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A first tap only records the time. A second tap within 300 ms, for example at
                // 1000 ms and 1200 ms, closes the popup but keeps the annotation, then opens
                // PhotoShowActivity with a one-image list at position 0.
                if (System.currentTimeMillis() - lastClickTime > 300L) {
                    lastClickTime = System.currentTimeMillis();
                } else {
                    dismissPopup(false);
                    Intent intent = new Intent(context, PhotoShowActivity.class);
                    intent.putExtra("style", true);
                    intent.putExtra("position", 0);
                    ArrayList<String> arrayList = new ArrayList<>();
                    arrayList.add(imagePath);
                    intent.putStringArrayListExtra("mImages", arrayList);
                    context.startActivity(intent);
                }
            }
        });

        vPopWnd.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // 获取popupwindow高度---放在showPopup后获取高度为0
        int pop_wnd_height = vPopWnd.getMeasuredHeight();
        int pop_wnd_width = vPopWnd.getMeasuredWidth();

        // Sized to the measured content. Focusable is off here and switched on below.
        popupWindow = new PopupWindow(vPopWnd, pop_wnd_width, pop_wnd_height, false);

        // top or bottom
        if (annotRect.top > pop_wnd_height) {
            topsj.setVisibility(View.GONE);
            bottomsj.setVisibility(View.VISIBLE);
            // -----更改图片上内容和下三角形位置-----
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            leftlayout.setLayoutParams(rp);
        } else if (!(annotRect.bottom + pop_wnd_height < window_height
                - ScreenUtil.getStatusBarHeight(context)
        )) {
            // 上下都放不下时直接打开大图浏览
            Intent intent = new Intent(context, PhotoShowActivity.class);
            intent.putExtra("style", true);
            intent.putExtra("position", 0);
            ArrayList<String> arrayList = new ArrayList<>();
            arrayList.add(imagePath);
            intent.putStringArrayListExtra("mImages", arrayList);
            context.startActivity(intent);
            return;
        } else {
            // Room below: the top triangle is shown and the content is pinned to the bottom so the
            // triangle sits above it.
            bottomsj.setVisibility(View.GONE);
            topsj.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            leftlayout.setLayoutParams(rp);
        }

        // This listener stays in effect only until dismissPopup replaces it.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // 让批注消失
                AnnotPopup.this.annot = null;
            }
        });
        // popupwindow外部设置透明背景，可以使PopupWindow 触摸外部消失
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);

        // The page width is used only for the right-page shift in two-page mode.
        Rect prect = pdfViewCtrl.getPageViewRect(pageIndex);
        android.graphics.RectF pageRect = new android.graphics.RectF(prect.left, prect.top,
                prect.right, prect.bottom);
        float page_width = pageRect.right - pageRect.left;

        // The x15 dimension is taken off the annotation's left edge so that the triangle, inset by
        // sanjiao_offset, lands near that edge.
        int xOffset = (int) annotRect.left - context.getResources().getDimensionPixelSize(R.dimen.x15);
        try {
            if (layoutMode == 2) {
                // An annotation on the right page of the pair is shifted right by the page width
                // minus 10 px.
                if (this.annot.getPage().getIndex() == pageIndex + 1) {
                    xOffset = (int) (page_width - 10 + annotRect.left - context.getResources().getDimensionPixelSize(R.dimen.x15));
                }
            }
            int sanjiao_offset = context.getResources().getDimensionPixelSize(R.dimen.x10);// px

            topsj.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int sjWidth = topsj.getMeasuredWidth();
            int sjHeight = topsj.getMeasuredHeight();

            // If the popup would run past the right edge, the triangle is moved right by the
            // overflow. Its right edge is kept sanjiao_offset inside the popup. Example: screen
            // 1080, xOffset 900, width 400 gives overflow 220; with inset 10 and triangle 30,
            // 10+220+30=260 is not above 390, so 220 stays.
            int temp_xOffset = xOffset + pop_wnd_width;
            int rightOffset = 0;
            if (temp_xOffset > window_width) {
                // 右边超出屏幕
                rightOffset = temp_xOffset - window_width;// popup超出宽度
                // 判断三角形是否超出popup
                if ((sanjiao_offset + rightOffset + sjWidth) > (pop_wnd_width - sanjiao_offset)) {
                    rightOffset = (pop_wnd_width - 2 * sanjiao_offset) - sjWidth;
                }
            }
            // 三角形与pop key layout
            ViewGroup.MarginLayoutParams sj_margin = new ViewGroup.MarginLayoutParams(topsj.getLayoutParams());
            // A negative top margin of the triangle height minus 2 dp lifts the top triangle above
            // the content, overlapping it by 2 dp.
            sj_margin.setMargins(sanjiao_offset + rightOffset, -(sjHeight - SmartUtil.dp2px(2.0F)), 0, 0);
            RelativeLayout.LayoutParams sj_layoutParams = new RelativeLayout.LayoutParams(sj_margin);
            sj_layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.rl_tv);
            topsj.setLayoutParams(sj_layoutParams);

            // 三角形与pop key layout
            ViewGroup.MarginLayoutParams sj_margin2 = new ViewGroup.MarginLayoutParams(bottomsj.getLayoutParams());
            // The bottom triangle sits below the content, pulled up 2 dp so that it overlaps.
            sj_margin2.setMargins(sanjiao_offset + rightOffset, -SmartUtil.dp2px(2.0F), 0, 0);
            RelativeLayout.LayoutParams sj_layoutParams2 = new RelativeLayout.LayoutParams(sj_margin2);
            sj_layoutParams2.addRule(RelativeLayout.BELOW, R.id.rl_tv);
            bottomsj.setLayoutParams(sj_layoutParams2);
            // Uses the same test as the triangle choice above: the popup's bottom meets the
            // annotation's top, or its top meets the annotation's bottom.
            if (annotRect.top > pop_wnd_height) {
                popupWindow.showAtLocation(vPopWnd, Gravity.NO_GRAVITY, xOffset,
                        (int) annotRect.top - pop_wnd_height);
            } else {
                popupWindow.showAtLocation(vPopWnd, Gravity.NO_GRAVITY, xOffset,
                        (int) annotRect.bottom);
            }
        } catch (PDFException e1) {
            // Because the show calls sit inside this try, a failed page lookup leaves the popup
            // unshown.
            e1.printStackTrace();
        }
    }

    /**
     * Shows the image in a PhotoView popup centered on the annotation's center. The popup is
     * scaled down to fit the screen with its aspect ratio kept, then clamped inside the screen.
     */
    public void showDoublePopup(android.graphics.RectF annotRect, int pageIndex) {
        // 载入popupwindow载入视图
        View vPopWnd = LayoutInflater.from(context).inflate(R.layout.pop_content_doublesize_layout, null);
        PhotoView image_view = (PhotoView) vPopWnd.findViewById(R.id.photo_view);
        loadImage(imagePath, image_view);

        Display display = ((Activity) context)
                .getWindowManager().getDefaultDisplay();

        Point outSize = new Point();
        display.getSize(outSize);
        int window_height = outSize.y;
        int window_width = outSize.x;

        image_view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // 获取popupwindow高度---放在showPopup后获取高度为0
        int pop_wnd_width = image_view.getMeasuredWidth();
        int pop_wnd_height = image_view.getMeasuredHeight();

        // 超出屏幕时按比例缩小
        if (pop_wnd_width > window_width || pop_wnd_height > window_height) {
            // The dimension that overflows more sets the scale. An image of 2000x1000 on a
            // 1080x1920 screen has ratios 1.85 against 0.52, so the width becomes 1080 and the
            // height 1000*1080/2000 = 540.
            if ((float) pop_wnd_width / window_width > (float) pop_wnd_height / window_height) {
                pop_wnd_height = pop_wnd_height * window_width / pop_wnd_width;
                pop_wnd_width = window_width;
            } else {
                pop_wnd_width = pop_wnd_width * window_height / pop_wnd_height;
                pop_wnd_height = window_height;
            }
        }

        popupWindow = new PopupWindow(vPopWnd, pop_wnd_width, pop_wnd_height,
                false);
        // popupwindow外部设置透明背景，可以使PopupWindow 触摸外部消失
        popupWindow.setBackgroundDrawable(new ColorDrawable());

        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        // Returning false leaves every touch to the popup's normal handling.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // 让批注消失
                AnnotPopup.this.annot = null;
            }
        });


        // Center of the annotation in display coordinates; the popup is centered on it.
        int arr_width = (int) (annotRect.right + annotRect.left) / 2;
        int arr_height = (int) (annotRect.bottom + annotRect.top) / 2;

        int xOffset = arr_width - pop_wnd_width / 2; // px
        int yOffset = arr_height - pop_wnd_height / 2; // px
        try {
            Rect prect = pdfViewCtrl.getPageViewRect(pageIndex);
            android.graphics.RectF pageRect = new android.graphics.RectF(prect.left, prect.top,
                    prect.right, prect.bottom);
            float page_width = pageRect.right - pageRect.left;
            if (layoutMode == 2) {
                if (annot.getPage().getIndex() == pageIndex + 1) {
                    // Same right-page shift as in the arrow popup.
                    xOffset = xOffset + (int) (page_width - 10);
                }
            }
        } catch (PDFException e1) {
            e1.printStackTrace();
        }
        // Negative offsets are raised to 0 first, then offsets that overflow are pulled back.
        // Since scaling already made the popup no larger than the screen, the results stay at or
        // above 0.
        if (yOffset < 0)
            yOffset = 0;
        if (xOffset < 0)
            xOffset = 0;

        if (yOffset + pop_wnd_height > window_height) {
            yOffset = window_height - pop_wnd_height;
        }
        if (xOffset + pop_wnd_width > window_width) {
            xOffset = window_width - pop_wnd_width;
        }

        popupWindow.showAtLocation(vPopWnd, Gravity.NO_GRAVITY, xOffset,
                yOffset);

    }

    /**
     * Hides the popup but keeps the annotation, then re-shows it 300 ms later on the main thread.
     * Each new call cancels the one still pending, so after a burst of calls only the last one
     * runs.
     */
    public void showDelayed(final Context context, int pageIndex, int layoutMode) {

        AnnotPopup.getInstance().dismissPopup(true);

        // 延迟300ms后重新定位popup
        if (pendingShow != null)
            ThreadHelper.getInstance().getMainHandler().removeCallbacks(pendingShow);
        pendingShow = new Runnable() {
            @Override
            public void run() {
                AnnotPopup.getInstance().showOnPage(context, pageIndex, layoutMode);
            }
        };
        ThreadHelper.getInstance().getMainHandler().postDelayed(pendingShow, 300);
    }

    /**
     * Redraws the stored annotation with the stored display type and image for the new page index
     * and layout; does nothing if there is no annotation or it is fully off screen.
     */
    public void showOnPage(final Context context, int pageIndex, int layoutMode) {

        if (isOutOfView(pageIndex))
            return;

        if (displayType == 0) {
            showAnnotPopup(context, annot, pdfViewCtrl, pageIndex, 0, layoutMode, imagePath);
        } else if (3 == displayType) {
            showAnnotPopup(context, annot, pdfViewCtrl, pageIndex, 3, layoutMode, imagePath);

        }
    }

    /**
     * Replaces the dismiss listener so that keepAnnot decides whether the annotation survives. The
     * listener then resets the flag to false, so later dismissals clear the annotation by default.
     */
    public void dismissPopup(boolean keepAnnot) {
        this.keepAnnot = keepAnnot;
        if (popupWindow != null) {
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // 让批注消失
                    if (!AnnotPopup.this.keepAnnot)
                        AnnotPopup.this.annot = null;
                    AnnotPopup.this.keepAnnot = false;
                }
            });
            popupWindow.dismiss();
        }
    }

    private boolean keepAnnot = false;

    /**
     * Returns true when there is no annotation, when the rectangle conversion fails, or when the
     * display rectangle lies wholly outside the screen size from DisplayMetrics. A partial overlap
     * counts as in view.
     */
    public boolean isOutOfView(int pageIndex) {
        if (annot == null)
            return true;
        try {
            RectF rectF = annot.getRect();
            android.graphics.RectF annotRect = new android.graphics.RectF(rectF.getLeft(), rectF.getTop(), rectF.getRight(), rectF.getBottom());
            pdfViewCtrl.convertPdfRectToPageViewRect(annotRect, annotRect, pageIndex);
            pdfViewCtrl.convertPageViewRectToDisplayViewRect(annotRect, annotRect, pageIndex);

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int window_height = dm.heightPixels;

            int window_width = dm.widthPixels;
            if ((annotRect.top > window_height) || (annotRect.bottom < 0) ||
                    (annotRect.left > window_width) || (annotRect.right < 0)) {
                return true;
            }
        } catch (PDFException e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * GIF paths go straight to Glide. Other non-empty paths get the resource root dir prepended
     * unless they already contain it; an existing file is decoded from its bytes, else Glide loads
     * the path as given. The tag keeps the path as passed in.
     */
    private void loadImage(String path, ImageView image_view) {
        if (path.toLowerCase().endsWith(".gif")) {
            Glide.with(context).load(path).into(image_view);
        } else {
            if (!TextUtils.isEmpty(path)) {

                String fullPath = path;
                if (!path.contains(SessionManager.getInstance().getResourceRootDir()))
                    fullPath = SessionManager.getInstance().getResourceRootDir() + path;

                File file = new File(fullPath);
                if (file.exists()) {
                    byte[] bytes = FileBytesReader.readBytes(fullPath);
                    image_view.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                } else {
                    Glide.with(context).load(path).into(image_view);
                }
                image_view.setTag(path);
            }
        }
    }
}
