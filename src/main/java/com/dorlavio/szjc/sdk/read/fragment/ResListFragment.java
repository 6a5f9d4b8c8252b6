/*
 * Shows a full-screen dialog that lists the resources attached to one book page and lets the user
 * drag a resource onto the open PDF page or add a new image as a resource. The presenter loads the
 * page's resources, and onDataReady passes them to setResourceList, which fills the list and
 * attaches a drag listener to the overlay. During a drag, each pointer position is clamped to the
 * page bounds and drawn as a marker. On drop, the page is hit-tested, the point is moved off any
 * annotation it falls on, and the point and clip label go to the host reading activity. Tapping
 * the address text starts a camera or gallery pick; after permission checks the image is
 * downsampled, re-encoded, named by the user, saved as PNG, stored in the database and appended to
 * the list.
 */
package com.dorlavio.szjc.sdk.read.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltero.sdk.PDFException;
import com.zaltero.sdk.pdf.PDFPage;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.base.BaseDiaFragment;
import com.dorlavio.szjc.sdk.base.contract.ViewContracts;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.bean.ChapterBean;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.download.DownloadConstants;
import com.dorlavio.szjc.sdk.event.Spacer;
import com.dorlavio.szjc.sdk.read.activity.ReadActivity;
import com.dorlavio.szjc.sdk.read.activity.ReadActivityPhone;
import com.dorlavio.szjc.sdk.read.adapter.ResourceAdapter;
import com.dorlavio.szjc.sdk.read.presenter.NoteLoader;
import com.dorlavio.szjc.sdk.read.presenter.ResourceCallback;
import com.dorlavio.szjc.sdk.read.utils.AnnotRectUtil;
import com.dorlavio.szjc.sdk.read.utils.DateUtils;
import com.dorlavio.szjc.sdk.read.utils.PageIndexHelper;
import com.dorlavio.szjc.sdk.read.utils.ReadLayoutUtil;
import com.dorlavio.szjc.sdk.read.utils.TabletChecker;
import com.dorlavio.szjc.sdk.read.view.PhotoChoiceDialog;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.sdk.view.CustomViewDialogHelper;
import com.dorlavio.szjc.sdk.view.GraticuleView;
import com.velvalix.frame.analytics.AnalyticsLogger;
import com.velvalix.frame.pdf.ReaderManager;
import com.velvalix.frame.pdf.view.PdfPageView;
import com.velvalix.frame.utils.log.Logger;
import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * @Describe 添加资源到当前页面
 */
@NBSInstrumented
public class ResListFragment extends BaseDiaFragment<List<ResourceBean>, ViewContracts.CompletionCallback> implements ResourceCallback {

    private String userId;
    /**
     * bookId and pageNum are set only in initViews, from the arguments that newInstance writes.
     */
    private String bookId;// 所属书id
    private int pageNum;// 所属书的页面
    private ListView resListView;
    private View emptyView;
    private GraticuleView blackView;
    private View myResLayout;
    private TextView typeText;
    private TextView formatText;
    private TextView addressText;
    /**
     * Set to true when a drag starts over the overlay and back to false after a drop;
     * dismissIfDragging reads it.
     */
    private boolean isDragging = false;
    private ResourceAdapter adapter;
    FrameLayout resRoot;


    /**
     * 创建带有用户、书本和页码参数的实例
     */
    public static ResListFragment newInstance(final String userId, final String bookId, final int pageNum) {
        // The keys "userId", "book_id" and "pagenum" must match the ones initViews reads back, or
        // those fields stay null or zero.
        ResListFragment fragment = new ResListFragment();
        Bundle args = new Bundle();
        args.putString("userId", userId);
        args.putString("book_id", bookId);
        args.putInt("pagenum", pageNum);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Builds a plain Dialog with the style from getStyle, so the dialog's look comes from that
        // theme and not from a default dialog frame.
        Dialog dialog = new Dialog(getActivity(), getStyle());
        Window window = dialog.getWindow();
        // Removing the decor padding and setting MATCH_PARENT with zero margins makes the window
        // fill the screen, so the overlay covers the whole reader and can receive drags anywhere
        // on it.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        wlp.horizontalMargin = 0;
        wlp.verticalMargin = 0;
        window.setAttributes(wlp);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),
                "com.dorlavio.szjc.sdk.read.fragment.ResListFragment", container);
        // Inflated with a null parent; the fragment framework attaches the returned view itself.
        // The surrounding calls only mark the start and end of view creation for tracing.
        View view = inflater.inflate(getLayoutId(), null);
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(),
                "com.dorlavio.szjc.sdk.read.fragment.ResListFragment");
        return view;
    }

    /**
     * Asks the presenter for this book page's resources, passing bookId and pageNum from the
     * arguments; the results come back through onDataReady into setResourceList.
     */
    @Override
    protected void initData(final Bundle savedInstanceState) {
        ((NoteLoader) getPresenter()).loadChapterResources(null, bookId, pageNum);
    }

    @Override
    public void initViews() {
        // Arguments can be absent, in which case userId and bookId stay null and pageNum stays 0.
        Bundle b = getArguments();
        if (null != b) {
            userId = b.getString("userId");
            bookId = b.getString("book_id");
            pageNum = b.getInt("pagenum");
        }
        resRoot = (FrameLayout) findView(R.id.res_root);
        ReadLayoutUtil.adjustLayout(getActivity(), resRoot);
        blackView = (GraticuleView) findView(R.id.resource_black_view);
        myResLayout = findView(R.id.rl_my);

        addressText = (TextView) findView(R.id.tv_addres);
        typeText = (TextView) findView(R.id.tv_res_type);
        formatText = (TextView) findView(R.id.tv_res_format);

        // setFlags replaces all existing paint flags with the underline flag, so anti-aliasing has
        // to be set again on the next line.
        formatText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        formatText.getPaint().setAntiAlias(true);
        typeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        typeText.getPaint().setAntiAlias(true);
        addressText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        addressText.getPaint().setAntiAlias(true);
        // The address text is the entry point for adding a new image resource through the camera
        // or gallery.
        addressText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                showSourceDialog();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // A tap on the overlay outside the resource panel closes the dialog.
        blackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        emptyView = findView(R.id.tv_empty);
        resListView = (ListView) findView(R.id.lv_myresource);

    }

    public void setResourceList(List<ResourceBean> dataList) {
        // A null or empty list shows the empty-state view; the adapter is still built or updated
        // below with the same list.
        if (null == dataList || dataList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        // The adapter and the drag listener are created only on the first call; later calls just
        // swap the adapter's data.
        if (adapter == null) {
            // When the adapter reports that a drag has started, the resource panel is removed from
            // the layout so the page under it is reachable.
            adapter = new ResourceAdapter(dataList, getActivity(), 1, new ResourceAdapter.OnDragStartedListener() {
                @Override
                public void onDragStarted() {
                    myResLayout.setVisibility(View.GONE);
                }
            });
            resListView.setAdapter(adapter);
            // The overlay covers the whole dialog, so it receives every drag event for a resource
            // picked from the list.
            blackView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    switch (event.getAction()) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            myResLayout.setVisibility(View.INVISIBLE);
                            // The Boolean tag marks the overlay as being in drag mode; it is set
                            // here and never cleared in this class.
                            blackView.setTag(true);
                            isDragging = true;
                            break;
                        case DragEvent.ACTION_DROP:
                            // Drop coordinates are in the overlay's own space, which the clamping
                            // below treats as the same space as the reader's page bounds.
                            PointF point = new PointF(event.getX(), event.getY());
                            PdfPageView pdfViewDraw = (PdfPageView) ReaderManager.getInstance().getCurrentView();
                            int pageIndex = pdfViewDraw.getCurrentPage();
                            //--------处理拖动到边界的情况--------
                            // 当前页面
                            float curX = event.getX();
                            float curY = event.getY();
                            RectF pageRect;
                            int count = pdfViewDraw.getPageCount();
                            int displayMode = pdfViewDraw.getDisplayMode();
                            // The padding is half the on-screen size of a 20-unit square, so a
                            // dropped marker stays fully inside the page instead of hanging over
                            // an edge.
                            float padding = getHandleRadius(pdfViewDraw, pageIndex);

                            // 右边界
                            RectF rightPageRect = getPageRect(pdfViewDraw, pageIndex + 1);
                            // The next page's right edge is used as the limit unless the current
                            // page is the last one and the display mode is not 4. This lets a drop
                            // reach a second page shown beside the current one.
                            if (count == pageIndex + 1 && 4 != displayMode) {

                            } else {
                                if (curX > rightPageRect.right - padding) {
                                    curX = rightPageRect.right - padding;
                                }
                            }

                            // In display mode 1 the current page's own right edge is the limit,
                            // which is tighter than the next page's edge used above.
                            pageRect = getPageRect(pdfViewDraw, pageIndex);
                            if (displayMode == 1) {
                                if (curX > pageRect.right - padding) {
                                    curX = pageRect.right - padding;
                                }
                            }

                            // The left, top and bottom limits always come from the current page.
                            // Example: page top 100 and padding 15 moves a drop at y 90 to y 115.
                            if (curX < pageRect.left + padding) {
                                curX = pageRect.left + padding;
                            }
                            // 上下边界
                            if (curY < pageRect.top + padding) {
                                curY = pageRect.top + padding;
                            }

                            if (curY > pageRect.bottom - padding) {
                                curY = pageRect.bottom - padding;
                            }


                            // The clamped point replaces the raw drop position, so the hit test
                            // below sees a point inside the page.
                            point.set(curX, curY);
                            //---------------------------
                            int touchPageIndex = pdfViewDraw.hitTestPage(point);
                            if (touchPageIndex == -1) {
                                dismiss();
                            } else if (touchPageIndex == 0 || touchPageIndex == pdfViewDraw.getPageCount() - 1) {
                                // The first and last pages take no resources. The user gets a
                                // toast, and session auto-refresh is switched off before the
                                // dialog closes.
                                dismiss();
                                Toast.makeText(getActivity(), "该页面不能添加资源", 0).show();
                                SessionManager.getInstance().setAutoRefresh(false);
                            } else {

                                RectF rf;
                                Rect rFrom = pdfViewDraw.getPageBounds(touchPageIndex);

                                // The page bounds are converted to PDF space and then back to view
                                // space in place. rf then holds the page rectangle that
                                // AnnotRectUtil uses as its reference frame.
                                rf = new RectF(rFrom.left, rFrom.top, rFrom.right, rFrom.bottom);
                                pdfViewDraw.convertRectToPdf(rf, rf, touchPageIndex);
                                pdfViewDraw.convertRectToView(rf, rf, touchPageIndex);
                                try {
                                    PDFPage page = pdfViewDraw.getPdfPage(touchPageIndex);

                                    // Adjusting the point is needed only when the page already has
                                    // annotations; otherwise the clamped point is used as is.
                                    int count2 = page.getAnnotCount();
                                    if (count2 > 0) {
                                        // The point is moved to view space and then to screen
                                        // space, the space toAnnotPoint expects together with rf.
                                        pdfViewDraw.convertPointToView(point, point, touchPageIndex);
                                        pdfViewDraw.convertPointToScreen(point, point, touchPageIndex);
                                        PointF newPoint = AnnotRectUtil.toAnnotPoint(rf, point);
                                        RectF rect = AnnotRectUtil.findAnnotRect(newPoint, page, count2);
                                        // When findAnnotRect finds an annotation under the point,
                                        // clampAnnotPoint gives a new position for the drop
                                        // relative to that annotation; with no match the mapped
                                        // point is kept.
                                        if (null != rect) {
                                            newPoint = AnnotRectUtil.clampAnnotPoint(rect, page, rf, 0);
                                        }
                                        // The adjusted point is converted back through page space
                                        // to PDF space before it goes to the activity.
                                        pdfViewDraw.convertPointToPage(newPoint, newPoint, touchPageIndex);
                                        pdfViewDraw.convertPointToPdf(newPoint, newPoint, touchPageIndex);
                                        point = newPoint;
                                    }

                                    // Tablets and phones use different host activities. If the
                                    // host is not the expected type, nothing is added and the
                                    // dialog still closes.
                                    if (TabletChecker.isTablet(getContext())) {
                                        if (getActivity() instanceof ReadActivity) {
                                            ReadActivity readActivity = ((ReadActivity) getActivity());
                                            // The clip description label carries the dragged
                                            // resource's identifier. The host activity creates the
                                            // annotation at the given point.
                                            readActivity.addAnnotFromResource(point, event.getClipData().getDescription().getLabel().toString());
                                        }
                                    } else {
                                        if (getActivity() instanceof ReadActivityPhone) {
                                            ReadActivityPhone readActivity = ((ReadActivityPhone) getActivity());
                                            readActivity.addResourceAt(point, event.getClipData().getDescription().getLabel().toString());

                                        }
                                    }

                                } catch (PDFException e) {
                                    // A PDF error while reading the page is only logged;
                                    // isDragging is reset and the dialog still closes below.
                                    e.printStackTrace();
                                }
                            }
                            // Every drop path ends here: the drag state is cleared and the dialog
                            // closes, even after a branch that already dismissed it.
                            isDragging = false;
                            dismiss();

                            break;
                        // The same clamping as on drop runs on every move, so the marker never
                        // leaves the allowed area while the user drags.
                        case DragEvent.ACTION_DRAG_LOCATION:
                            float mX = event.getX();
                            float mY = event.getY();

                            // The current view, page and mode are fetched again for each event
                            // because the reader may have changed pages since the drag began.
                            pdfViewDraw = (PdfPageView) ReaderManager.getInstance().getCurrentView();
                            pageIndex = pdfViewDraw.getCurrentPage();
                            count = pdfViewDraw.getPageCount();
                            displayMode = pdfViewDraw.getDisplayMode();
                            padding = getHandleRadius(pdfViewDraw, pageIndex);
                            // 右边界
                            rightPageRect = getPageRect(pdfViewDraw, pageIndex + 1);
                            if (count == pageIndex + 1 && 4 != displayMode) {

                            } else {
                                if (mX > rightPageRect.right - padding) {
                                    mX = rightPageRect.right - padding;
                                }
                            }

                            pageRect = getPageRect(pdfViewDraw, pageIndex);
                            if (displayMode == 1) {
                                if (mX > pageRect.right - padding) {
                                    mX = pageRect.right - padding;
                                }
                            }

                            if (mX < pageRect.left + padding) {
                                mX = pageRect.left + padding;
                            }

                            if (mY < pageRect.top + padding) {
                                mY = pageRect.top + padding;
                            }

                            if (mY > pageRect.bottom - padding) {
                                mY = pageRect.bottom - padding;
                            }


                            // The overlay draws its marker at the clamped position; invalidate
                            // forces a redraw for each move.
                            blackView.setPosition(mX, mY);
                            blackView.invalidate();
                            break;
                        default:
                            break;
                    }
                    // Returning true for every action, including ACTION_DRAG_STARTED, keeps the
                    // overlay receiving the location and drop events of the drag.
                    return true;
                }
            });
        } else {
            // Later loads reuse the existing adapter and its drag listener and only replace the
            // data.
            adapter.setResources(dataList);
        }
    }

    /**
     * Lets outside code close the dialog only while a resource is being dragged over the overlay.
     */
    public void dismissIfDragging() {
        if (isDragging) {
            dismiss();
        }
    }

    /**
     * Copies the page's integer bounds into a float rectangle for the clamping comparisons.
     */
    private RectF getPageRect(PdfPageView pdfView, int pageIndex) {
        Rect rFrom = pdfView.getPageBounds(pageIndex);
        return new RectF(rFrom.left, rFrom.top, rFrom.right, rFrom.bottom);
    }

    /**
     * A 20-by-20 square centered on the origin is taken as page coordinates and converted to
     * screen coordinates. Half its width is the margin. Example: at a scale of 1.5 the square
     * becomes 30 wide and the radius is 15.
     */
    private float getHandleRadius(PdfPageView pdfView, int pageIndex) {
        RectF mHandleRect = new RectF(-10, -10, 10, 10);
        pdfView.convertRectToPage(mHandleRect, mHandleRect, pageIndex);
        pdfView.convertRectToScreen(mHandleRect, mHandleRect, pageIndex);
        return (mHandleRect.right - mHandleRect.left) / 2;
    }

    /**
     * Kept as a field so its own button callbacks can dismiss it.
     */
    private PhotoChoiceDialog permissionDialog;

    public void showSourceDialog() {

        // The analytics event is logged with the book id each time the picker opens.
        AnalyticsLogger.logEvent("jx200045", bookId);
        permissionDialog = new PhotoChoiceDialog(getActivity(), new PhotoChoiceDialog.PhotoChoiceListener() {
            @Override
            public void onTakePhoto() {
                permissionDialog.dismiss();
                // The camera opens directly only when both camera and storage-write permissions
                // are already granted.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    // Only the permissions still missing are requested, so the array has one or
                    // two entries.
                    List<String> mPermissionList = new ArrayList<>();
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        mPermissionList.add(Manifest.permission.CAMERA);
                    }

                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    String[] permissions = new String[mPermissionList.size()];
                    mPermissionList.toArray(permissions);
                    // Code 101 is handled in onRequestPermissionsResult. Only grantResults[0] is
                    // read there, which is the camera result whenever both permissions were
                    // requested.
                    ActivityCompat.requestPermissions(getActivity(), permissions, 101);
                }


            }

            @Override
            public void onAlbum() {
                permissionDialog.dismiss();
                // The gallery needs only storage-write permission. Code 102 resumes through
                // onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                } else {
                    pickImageFromGallery();
                }
            }

            @Override
            public void onCancel() {
                permissionDialog.dismiss();
            }
        });
        // The title feature must be requested before show is called, because window features
        // cannot change after the window is shown.
        permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        permissionDialog.show();
    }

    /**
     * Request code 1 routes the chosen image's Uri to the first branch of onActivityResult.
     */
    public void pickImageFromGallery() {
        // Create an Intent with action as ACTION_PICK
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        // Sets the type as image/*. This ensures only components of type image are selected
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Launching the Intent
        startActivityForResult(intent, 1);
    }

    public void openCamera() {
        // The camera launches only when external storage is mounted; otherwise the state is only
        // logged and nothing opens.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            Intent intent = new Intent();
            // photoFile is a field because onActivityResult reads it back for request code 3. The
            // camera returns no image data of its own, only writes to this path.
            photoFile = new File(SessionManager.getInstance().getExternalCacheDir2(), System.currentTimeMillis() + ".jpg");
            // 调用系统的拍照功能
            if (Build.VERSION.SDK_INT >= 24) {
                // The read-grant flag lets the camera app use the content Uri given in
                // EXTRA_OUTPUT on API 24 and later.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            // 指定调用相机拍照后照片的储存路径

            intent.putExtra(MediaStore.EXTRA_OUTPUT, getFileUri(getActivity(), photoFile));
            startActivityForResult(intent, 3);
        } else {
            Logger.log("CAMERA", getString(R.string.pep_sd));
        }


    }

    /**
     * From API 24 a content Uri from FileProvider is used, with the authority
     * "<package>.fileprovider"; it must match a provider declared in the manifest. Older versions
     * get a plain file Uri.
     */
    public static Uri getFileUri(Context context, File file) {
        //版本判断
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, getAppPackage(context) + ".fileprovider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Reads the package name through PackageManager; this is the prefix of the FileProvider
     * authority.
     */
    public static String getAppPackage(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            return packageInfo.packageName;
        } catch (Exception e) {

            e.printStackTrace();
            return packageInfo.packageName;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fra_res_list_pep;
    }

    @Override
    public int getStyle() {
        return R.style.dia_trans;
    }


    @Override
    protected ViewContracts.CompletionCallback createPresenter() {
        return newPresenter();
    }

    /**
     * Kept separate from createPresenter so the concrete presenter type is NoteLoader, which
     * initData casts to.
     */
    protected NoteLoader newPresenter() {
        return new NoteLoader(this);
    }

    protected void onDataBound(List<ResourceBean> data, int type) {
    }

    /**
     * Forwards updates to onDataBound, which is empty here.
     */
    @Override
    protected void onItemUpdated(List<ResourceBean> data, final int type) {
        onDataBound((List<ResourceBean>) data, type);
    }


    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void showEmpty() {

    }

    /**
     * Called when the base class has received data. The data field holds the loaded resource list
     * and is the same list that showAddImageNameDialog appends to.
     */
    @Override
    protected void onDataReady() {
        setResourceList((List<ResourceBean>) data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            // Only the first grant result decides whether to continue, and a denial shows a toast
            // without asking again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                Toast.makeText(getContext(), "拍照权限未授权", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImageFromGallery();
            } else {
                Toast.makeText(getContext(), "权限未授权", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private Bitmap pendingBitmap;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:

                try {
                    // A cancelled pick or a result without a Uri is ignored.
                    if (data == null || data.getData() == null) {
                        break;
                    }
                    Uri uri1 = data.getData();
                    // The bitmap may be null when the image size cannot be read. The name dialog
                    // still opens, but confirming then saves nothing.
                    Bitmap bitmap = loadScaledBitmap(getActivity(), uri1);
                    showAddImageNameDialog(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                break;
            // Code 3 does not check resultCode; it always tries to decode photoFile as written by
            // the camera.
            case 3:
                try {
                    Uri uri2 = Uri.fromFile(photoFile);
                    Bitmap bitmap = loadScaledBitmap(getActivity(), uri2);
                    showAddImageNameDialog(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                break;
            // Codes 101 and 102 are also handled here in case they arrive as activity results:
            // RESULT_OK continues the action, and anything else shows the denial toast.
            case 101:
                if (resultCode == Activity.RESULT_OK) {
                    openCamera();
                } else {

                    Toast.makeText(getContext(), "拍照权限未授权", Toast.LENGTH_SHORT).show();
                }
                break;
            case 102:
                if (resultCode == Activity.RESULT_OK) {
                    pickImageFromGallery();
                } else {
                    Toast.makeText(getContext(), "权限未授权", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private File photoFile;

    /**
     * Decodes the image twice: first only its size, then at a reduced sample size. The result then
     * goes through compressBitmap.
     */
    public Bitmap loadScaledBitmap(Context context, Uri selectedImage) throws FileNotFoundException, IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(selectedImage);

        // Source is the original size of bitmap
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        // With inJustDecodeBounds the first decode only fills outWidth and outHeight and allocates
        // no pixels, so the stream is closed and reopened for the real decode.
        bmpFactoryOptions.inJustDecodeBounds = true;
        bmpFactoryOptions.inDither = true;
        bmpFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        NBSBitmapFactoryInstrumentation.decodeStream(inputStream, null, bmpFactoryOptions);
        inputStream.close();

        int srcBmWidth = bmpFactoryOptions.outWidth;
        int srcBmHeight = bmpFactoryOptions.outHeight;

        // A size of -1 means the stream could not be decoded as an image.
        if (srcBmWidth == -1 || srcBmHeight == -1)
            return null;

        int scaleFactor = 1;

        // Landscape images are scaled by width against 480 and portrait ones by height against
        // 800; square images keep factor 1. Example: 1920x1080 gives 1920/480 = 4, and 1080x2400
        // gives 2400/800 = 3.
        if (srcBmWidth > srcBmHeight) {
            if (srcBmWidth > 480) {
                scaleFactor = (int) ((float) srcBmWidth / 480.f);
            }
        } else if (srcBmWidth < srcBmHeight) {
            if (srcBmHeight > 800) {
                scaleFactor = (int) ((float) srcBmHeight / 800.f);
            }
        }

        // Decode the image again with the computed sample size
        if (scaleFactor <= 0) {
            // Truncating to int keeps factor 1 for images just over the limit, so 900x1000 gives
            // 1000/800 = 1.25, which becomes 1.
            scaleFactor = 1;
        }
        // The second pass decodes real pixels using the factor computed above.
        bmpFactoryOptions.inJustDecodeBounds = false;
        bmpFactoryOptions.inSampleSize = scaleFactor;
        bmpFactoryOptions.inDither = true;
        bmpFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        inputStream = context.getContentResolver().openInputStream(selectedImage);
        Bitmap pickedImage = NBSBitmapFactoryInstrumentation.decodeStream(inputStream, null, bmpFactoryOptions);
        inputStream.close();

        return compressBitmap(pickedImage);
    }

    /**
     * Re-encodes the bitmap as JPEG and returns a new bitmap decoded from those JPEG bytes, not
     * the original object.
     */
    public Bitmap compressBitmap(Bitmap bitmap) {
        ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bitmapStream);
        int quality = 100;
        while (true) {
            // Integer division means the loop continues only from 3 MiB upward. Example: 3,500,000
            // bytes gives 3 and lowers quality by 10, while 2.9 MiB gives 2 and stops. Quality
            // never goes below 10.
            if (bitmapStream.toByteArray().length / 1024 / 1024 > 2 && quality > 10) {
                bitmapStream.reset();
                quality -= 10;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bitmapStream);
            } else {
                break;
            }
        }
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bitmapStream.toByteArray());
        Bitmap newBitmap = NBSBitmapFactoryInstrumentation.decodeStream(inputStream, null, null);
        return newBitmap;
    }

    /**
     * markName holds the last confirmed name, and inputDialog the current name prompt.
     */
    private CustomViewDialogHelper inputDialog;
    private String markName = "";

    /**
     * Asks the user for a name and then turns the bitmap into a stored resource. All the saving
     * happens inside the positive-button callback.
     */
    private void showAddImageNameDialog(final Bitmap bitmap) {

        inputDialog = new CustomViewDialogHelper(getActivity(), R.layout.dia_add_mark_pep,
                "添加图片名字", "确认", "取消");
        inputDialog.show3();
        inputDialog.setListener(new CustomViewDialogHelper.ButtonListener() {
            @Override
            public boolean onPositiveClick(View v, DialogInterface dialog, int which) {
                // The input field is looked up in the view passed to the callback, which comes
                // from the dialog's layout.
                EditText etInputMarkName = (EditText) v.findViewById(R.id.edit_addmark);
                markName = etInputMarkName.getText().toString();
                // An empty name shows a toast and returns false before anything is saved.
                if (EmptyUtil.isEmpty(markName)) {
                    Toast.makeText(getContext(), getString(R.string.name_no_empty), 0).show();
                    return false;
                }
                if (null != bitmap) {
                    // pendingBitmap is the bitmap that is written to disk below.
                    pendingBitmap = bitmap;
                    // The target folder is the resource cache folder plus the user's path; the
                    // same user path prefixes the stored local and file paths below.
                    String dirPath = SessionManager.getInstance().getResourceCacheDir() + SessionManager.getInstance().getResUserPath();
                    FileUtil.createDirectory(dirPath);

                    ResourceBean resourceBean = new ResourceBean();
                    ChapterBean chapterBean = PageIndexHelper.getExtraChapter(bookId, ReaderManager.getInstance().getCurrentView().getCurrentPage());
                    if (null == chapterBean) {
                        chapterBean = new ChapterBean();
                        chapterBean.setId(pageNum + "");
                    }
                    // The book record supplies the fields copied below, so it must already be in
                    // the database for this bookId.
                    BookBean book = BookDatabase.getInstance().getBook(bookId);
                    resourceBean.setRkxd(book.getRkxd());
                    resourceBean.setS_create_time(DateUtils.formatDate(System.currentTimeMillis()));
                    resourceBean.setS_creator(SessionManager.getInstance().getUserId());
                    resourceBean.setS_creator_name(SessionManager.getInstance().getUserId());
                    resourceBean.setS_modifier(SessionManager.getInstance().getUserId());
                    resourceBean.setS_modifier_name(SessionManager.getInstance().getUserId());
                    resourceBean.setYear(DateUtils.getYear(System.currentTimeMillis()) + "");
                    resourceBean.setTb_id(book.getId());
                    resourceBean.setRkxd(book.getRkxd());
                    resourceBean.setResource_format(".png");
                    resourceBean.setRkxd_name(book.getRkxd_name());
                    resourceBean.setFascicule(book.getFascicule());
                    resourceBean.setFascicule_name(book.getFascicule_name());
                    // This second setTb_id overwrites the book.getId() value set earlier, so the
                    // stored value is bookId from the arguments.
                    resourceBean.setTb_id(bookId);
                    resourceBean.setTitle(markName);
                    resourceBean.setResource_type(DownloadConstants.RESOURCE_TYPE_1);
                    resourceBean.setResourcePosition(DownloadConstants.POSITION_1);
                    resourceBean.setResource_status(1);
                    resourceBean.setS_state(100);
                    resourceBean.setFile_format(".png");
                    resourceBean.setUser_id(SessionManager.getInstance().getUserId());
                    resourceBean.setZylx("RT01");
                    resourceBean.setZylx_name("教学素材");
                    resourceBean.setDzwjlx("02");
                    resourceBean.setDzwjlx_name("图像");
                    resourceBean.setEx_zynrlx("04");
                    resourceBean.setEx_zynrlx_name("教学素材");
                    resourceBean.setMtgslx("F305-PNG");
                    // File name is chapter id plus the current time in milliseconds. The resource
                    // id below reads the clock again, so the two numbers can differ.
                    String filename = chapterBean.getId() + System.currentTimeMillis() + ".png";
                    // The saved size is stored with the resource; it stays 0 if writing the file
                    // fails.
                    long fileSize = saveBitmapAsPng(pendingBitmap, dirPath, filename);
                    resourceBean.setFile_size(fileSize);

                    resourceBean.setOri_tree_code(chapterBean.getId());
                    resourceBean.setOri_tree_name(chapterBean.getName());
                    resourceBean.setId(chapterBean.getId() + System.currentTimeMillis() + "");
                    resourceBean.setS_modify_time(DateUtils.formatDate(System.currentTimeMillis()));

                    resourceBean.setLoacl_path(SessionManager.getInstance().getResUserPath() + filename);
                    resourceBean.setFile_path(SessionManager.getInstance().getResUserPath() + filename);
                    // The record is written to the database before the event is posted and before
                    // the in-memory list changes, so other parts of the app can read it once they
                    // are notified.
                    BookDatabase.getInstance().upsertResource(resourceBean);

                    // Posts a Spacer event on the default bus after the new resource is stored.
                    EventBus.getDefault().post(new Spacer());
                    // data can be null when nothing was loaded yet; a new list is created so the
                    // resource can be appended.
                    if (data == null) {
                        data = new ArrayList<>();
                    }
                    ((List<ResourceBean>) data).add(resourceBean);
                    // With an adapter in place, the new item is shown with notifyDataSetChanged.
                    // Without one, setResourceList builds the adapter and the drag listener from
                    // the list.
                    if (adapter != null) {
                        if (((List<ResourceBean>) data).size() > 0) {
                            emptyView.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        setResourceList((List<ResourceBean>) data);
                    }
                    // The analytics event is logged with the id of the new resource.
                    AnalyticsLogger.logEvent("jx200046", resourceBean.getId());
                }

                return true;
            }

            @Override
            public void onNegativeClick(View v, DialogInterface dialog, int which) {

            }
        });
    }

    /**
     * Writes the bitmap as a PNG file and returns the size read from the file, or 0 when opening
     * or writing fails.
     */
    public long saveBitmapAsPng(Bitmap bm, String localpath, String bitName) {

        File dirFile = new File(localpath, bitName);
        long filesize = 0;
        // Any existing file with the same name is deleted first, so the new image replaces it.
        if (dirFile.exists()) {
            dirFile.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(dirFile);
            // The quality value 90 has no effect for PNG, which is lossless.
            bm.compress(Bitmap.CompressFormat.PNG, 90, out);
            filesize = dirFile.length();
            out.flush();
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return filesize;
    }

    /**
     * The tracing calls surround the superclass lifecycle call, both here and in the other
     * lifecycle overrides below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(this.getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(this.getClass().getName(), "com.dorlavio.szjc.sdk.read.fragment.ResListFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(this.getClass().getName(), "com.dorlavio.szjc.sdk.read.fragment.ResListFragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(this.getClass().getName(), "com.dorlavio.szjc.sdk.read.fragment.ResListFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(this.getClass().getName(), "com.dorlavio.szjc.sdk.read.fragment.ResListFragment");
    }

}
