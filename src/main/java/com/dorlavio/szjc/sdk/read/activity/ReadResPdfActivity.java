/*
 * Shows one PDF resource full-screen with a top bar that slides in and out. initViews reads the
 * URL, path and title extras and parses the config JSON. It then builds the views, toolbar, reader
 * controller and animations, and opens the document, in that order because each step uses fields
 * the previous one set. A single tap flips the pen panel and slides the top bar; the end of the
 * hide animation also resets the reader. Orientation picks the layout mode and
 * SessionManager.retryCount, both at load and on configuration change. The presenter hands
 * annotation data to showResourceList, and any EventBus TextValue event closes the activity.
 */
package com.dorlavio.szjc.sdk.read.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zaltero.sdk.PDFException;
import com.zaltero.uiextensions.controls.toolbar.BaseBar;
import com.zaltero.uiextensions.controls.toolbar.IBaseItem;
import com.zaltero.uiextensions.controls.toolbar.impl.BaseBarImpl;
import com.zaltero.uiextensions.controls.toolbar.impl.BaseItemImpl;
import com.zaltero.uiextensions.controls.toolbar.impl.CircleItemImpl;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.base.BasePepActivity;
import com.dorlavio.szjc.sdk.base.contract.ViewContracts;
import com.dorlavio.szjc.sdk.base.view.CustomDialogView;
import com.dorlavio.szjc.sdk.base.view.IconProgressView;
import com.dorlavio.szjc.sdk.base.view.TitleView2;
import com.dorlavio.szjc.sdk.bean.ConfigBean;
import com.dorlavio.szjc.sdk.event.TextValue;
import com.dorlavio.szjc.sdk.player.AudioPlayerView;
import com.dorlavio.szjc.sdk.read.bean.BookPageInfo;
import com.dorlavio.szjc.sdk.read.handler.screen.ScreenState;
import com.dorlavio.szjc.sdk.read.presenter.ReadContract;
import com.dorlavio.szjc.sdk.read.presenter.ReadPresenter;
import com.dorlavio.szjc.sdk.read.view.AnnotPopup;
import com.dorlavio.szjc.sdk.read.view.ReadToolBar;
import com.dorlavio.szjc.sdk.read.view.SlidingPdfView;
import com.dorlavio.szjc.sdk.util.CommonUtils;
import com.dorlavio.szjc.sdk.util.ConfigFileUtil;
import com.dorlavio.szjc.sdk.util.ScreenUtil;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.analytics.AnalyticsLogger;
import com.velvalix.frame.pdf.ReaderManager;
import com.velvalix.frame.pdf.model.AnnotData;
import com.velvalix.frame.pdf.model.DocumentSource;
import com.velvalix.frame.core.io.FileBytesReader;
import com.velvalix.frame.pdf.listener.ReaderListener;
import com.velvalix.frame.pdf.listener.TapGestureListener;
import com.velvalix.frame.pdf.view.PdfPageView;
import com.velvalix.frame.json.GsonHelper;

import java.lang.reflect.Type;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as both the presenter's book-list view, receiving annotations and page info, and the
 * reader's listener, registered in initPdfView.
 */
@NBSInstrumented
public class ReadResPdfActivity extends BasePepActivity<com.dorlavio.szjc.sdk.bean.BookBean, ViewContracts.CompletionCallback> implements ReadContract.BookListView, ReaderListener {

    /**
     * Container view that the reader manager attaches to; the audio player is also added to it.
     */
    private SlidingPdfView pdfView;
    /**
     * Page view taken from pdfManager after attach; set to null in onDestroy, and the hide
     * animation and key handling check for null before using it.
     */
    private PdfPageView readController;
    /**
     * The show and hide animations run on this container, while visibility is switched on the top
     * bar's content view inside it.
     */
    private FrameLayout topToolLayout;
    /**
     * Inflated with no parent; this class uses only its child views and its visibility, which each
     * single tap flips.
     */
    private View penPanel;
    private View lightPanel;
    private BaseBarImpl topBar;
    private IBaseItem backItem;
    private IBaseItem titleItem;
    private AnimationSet showAnimation;
    private AnimationSet hideAnimation;

    private View penFinishView;
    private View lightFinishView;

    public ImageView penYellow;
    public ImageView penBlue;
    public ImageView penRed;
    public ImageView penBlack;
    public ImageView penLine;
    public ImageView penCurve;
    public ImageView penEraser;
    public ImageView penSmall;
    public ImageView penMiddle;
    public ImageView penLarge;
    public ImageView penClear;
    public ImageView lightYellow;
    public ImageView lightRed;
    public ImageView lightBlue;
    public ImageView lightBlack;
    public ImageView lightEraser;
    public ImageView lightClear;

    /**
     * Last value passed to showPageInfo.
     */
    private BookPageInfo pageInfo;

    private ConfigBean config;
    /**
     * Shared instance from ReaderManager.getInstance(), attached to this activity in initPdfView.
     */
    private ReaderManager pdfManager;
    public AudioPlayerView audioPlayer;
    private static boolean flagUnused = false;

    public CircleItemImpl circleItem1 = null;
    public CircleItemImpl circleItem2 = null;
    public CircleItemImpl circleItem3 = null;
    public CircleItemImpl circleItem4 = null;
    public CircleItemImpl circleItem5 = null;
    public CircleItemImpl circleItem6 = null;
    public CircleItemImpl circleItem7 = null;
    public CircleItemImpl circleItem8 = null;

    private int displayMode = 6;

    /**
     * The three fields stay null when the matching intent extra is absent; loadDocument prefers
     * pdfUrl over pdfPath.
     */
    private String pdfUrl = null;
    private String pdfPath = null;
    private String pdfTitle = null;
    @Override
    public ViewContracts.CompletionCallback createPresenter() {

        return createReadPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so that base-class setup is included in the trace.
        NBSTraceEngine.startTracing(this.getClass().getName());
        hideSystemUi();
        super.onCreate(savedInstanceState);
        // Registration is needed for the setLogin subscriber to receive TextValue events.
        EventBus.getDefault().register(this);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        // Each extra overwrites its field only when present, so a missing extra leaves the field
        // null.
        if(getIntent().getStringExtra("resPdfUrl")!=null)
            pdfUrl = getIntent().getStringExtra("resPdfUrl");
        if(getIntent().getStringExtra("resPdfPath")!=null)
            pdfPath = getIntent().getStringExtra("resPdfPath");
        if(getIntent().getStringExtra("resPdfTitle")!=null)
            pdfTitle = getIntent().getStringExtra("resPdfTitle");
        String json = ConfigFileUtil.readConfigJson(this);
        // config must be parsed before initTopBar, which calls config.isBack().
        config = GsonHelper.getInstance().fromJson(json, ConfigBean.class);
        // Both flags are reset to false on each open; initPdfView copies showDiv into ScreenState,
        // and applyPdfSetting reads showAnnot after annotations load.
        SessionManager.getInstance().setShowAnnot(false);
        SessionManager.getInstance().setShowDiv(false);
        // Order matters: findViews sets pdfView and topToolLayout, initTopBar adds into
        // topToolLayout, initPdfView attaches to pdfView, and loadDocument needs readController.
        findViews();
        initTopBar();
        initPdfView();
        initAnimations();
        loadDocument();
    }

    private void initPdfView() {
        pdfManager = ReaderManager.getInstance();
        // The manager must be attached before getPageView is called, or no page view exists to
        // configure.
        pdfManager.attach(this, pdfView);
        readController = (PdfPageView) pdfManager.getPageView();
        readController.setReaderListener(this);
        readController.setGestureListener(gestureListener);
        // Reader modules are enabled by their name strings, each passed exactly as written.
        readController.enableModule("Stamp Module");
        readController.enableModule("PDFImage Module");
        readController.enableModule("Note Module");
        readController.enableModule("Page Navigation Module");
        readController.enableModule("TextSelect Module");
        readController.enableModule("Search Module");
        // Because initViews just set the flag to false, ScreenState.showDiv is false here.
        ScreenState.showDiv = SessionManager.getInstance().isShowDiv();
        audioPlayer = new AudioPlayerView(this);
        audioPlayer.hide();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // 70 dp converted to pixels keeps the player above the bottom edge; the player stays
        // hidden until something shows it.
        params.bottomMargin = ScreenUtil.getInstance().dp2px(70);
        pdfView.addView(audioPlayer, params);
    }

    public ReadPresenter createReadPresenter() {
        // The presenter is given this activity as its view, so its results arrive in
        // showResourceList and showPageInfo.
        ReadPresenter presenter = new ReadPresenter(this);
        setPresenter(presenter);
        return presenter;
    }

    /**
     * 初始化布局
     */
    private void findViews() {
        pdfView = findViewById(R.id.pdfViewCtrl);
        topToolLayout = findViewById(R.id.topToolView);
        // The pen and highlight panels are inflated separately, so their children are looked up on
        // each panel rather than on the activity.
        penPanel = View.inflate(this, R.layout.pen_edit_pep, null);
        lightPanel = View.inflate(this, R.layout.v_edit_pep, null);
        penYellow = penPanel.findViewById(R.id.iv_pen_yellow);
        penBlue = penPanel.findViewById(R.id.iv_pen_blue);
        penRed = penPanel.findViewById(R.id.iv_pen_red);
        penBlack = penPanel.findViewById(R.id.iv_pen_black);
        penLine = penPanel.findViewById(R.id.iv_pen_line);
        penCurve = penPanel.findViewById(R.id.iv_pen_curve);
        penSmall = penPanel.findViewById(R.id.iv_pen_small);
        penMiddle = penPanel.findViewById(R.id.iv_pen_middle);
        penLarge = penPanel.findViewById(R.id.iv_pen_large);
        penEraser = penPanel.findViewById(R.id.iv_pen_eraser);
        penClear = penPanel.findViewById(R.id.iv_pen_clear);
        penFinishView = penPanel.findViewById(R.id.tv_pen_finish);

        lightYellow = lightPanel.findViewById(R.id.iv_light_yellow);
        lightRed = lightPanel.findViewById(R.id.iv_light_red);
        lightBlue = lightPanel.findViewById(R.id.iv_light_blue);
        lightBlack = lightPanel.findViewById(R.id.iv_light_black);
        lightFinishView = lightPanel.findViewById(R.id.tv_light_finish);
        lightEraser = lightPanel.findViewById(R.id.iv_light_eraser);
        lightClear = lightPanel.findViewById(R.id.iv_light_clear);
    }

    /**
     * 设置顶部工具栏
     */
    public void initTopBar() {
        topBar = new ReadToolBar(this);
        topBar.setInterceptTouch(false);
        topBar.setOrientation(0);
        topBar.setBackgroundColor(getResources().getColor(R.color.pep_title_color));
        topBar.setItemSpace(1);
        // The bar name is set only when a title was passed, but titleItem below receives pdfTitle
        // even when it is null.
        if(pdfTitle!=null)
            topBar.setName(pdfTitle);
        // Adding the bar's content view to topToolLayout is what makes animating that container
        // move the bar.
        topToolLayout.addView(topBar.getContentView());

        backItem = new BaseItemImpl(this);
        backItem.setImageResource(R.drawable.pep_back);
        backItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Instrumentation enter and exit calls wrap the finish call.
                NBSActionInstrumentation.onClickEventEnter(v, this);
                finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        backItem.getContentView().setPadding(CommonUtils.dp2px(5),0,CommonUtils.dp2px(20),0);

        titleItem = new BaseItemImpl(this);
        titleItem.setTextSize(18);
        titleItem.setTextColor(getResources().getColor(R.color.black));
        titleItem.setText(pdfTitle);
        topBar.addView(titleItem, BaseBar.TB_Position.Position_CENTER);
        // Without the config flag no back item is added, so the toolbar has no back control;
        // hardware keys still go through onKeyDown.
        if (config.isBack()) {
            topBar.addView(backItem, BaseBar.TB_Position.Position_LT);
        }
    }

    public void loadDocument() {
        // layout mode 1: single page, 4: double page
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            readController.setLayoutMode(1);
            SessionManager.retryCount = 2;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            readController.setLayoutMode(4);
            SessionManager.retryCount = 1;
        }

        DocumentSource source = new DocumentSource();
        // A URL wins when both are given; with neither, an empty source is opened.
        if(pdfUrl!=null)
            source.setUrl(pdfUrl);
        else if(pdfPath!=null){
            // The whole file is read into memory as bytes, and its path is set as well.
            source.setBytes(FileBytesReader.read(pdfPath));
            source.setPath(pdfPath);
        }
        pdfManager.open(source);
    }

    /**
     * Only pushes visibility when the flag is false; when it is true, the reader keeps its current
     * annotation visibility.
     */
    public void applyPdfSetting() {
        boolean showAnnot = SessionManager.getInstance().isShowAnnot();
        if (!showAnnot) {
            readController.setAnnotVisible(showAnnot);
        }
    }

    /**
     * Created as a field initializer, so it exists before initPdfView registers it.
     */
    TapGestureListener gestureListener = new TapGestureListener() {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Both double-tap callbacks return false and do not consume the event.
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {

            if (penPanel.getVisibility() == View.VISIBLE) {
                penPanel.setVisibility(View.GONE);
            }else{
                penPanel.setVisibility(View.VISIBLE);
            }
            // Passes the bar's current state, so a visible bar runs the hide animation and a gone
            // bar runs the show animation.
            toggleTopBar(topBar.getContentView().getVisibility() == View.VISIBLE);
            // Returning false leaves the tap unconsumed.
            return false;
        }
    };

    /**
     * The show animation slides from one own-height above (-1.0 relative to self) down to 0 over
     * 300 ms, and the hide animation does the reverse. The sets are created only when
     * showAnimation is null.
     */
    void initAnimations() {
        if (showAnimation == null) {
            showAnimation = new AnimationSet(true);
            hideAnimation = new AnimationSet(true);
        }
        TranslateAnimation show = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        show.setDuration(300);
        showAnimation.addAnimation(show);
        showAnimation.setDuration(300);

        TranslateAnimation hide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
        hide.setDuration(300);
        hideAnimation.addAnimation(hide);
        hideAnimation.setDuration(300);

        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility is also set when the show animation ends.
                topBar.getContentView().setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The bar becomes GONE only after sliding out, then the reader is reset when it
                // still exists.
                topBar.getContentView().setVisibility(View.GONE);
                if (readController != null)
                    readController.reset();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void toggleTopBar(boolean isShow) {
        // isShow means the bar is currently shown, so true hides it.
        if (isShow) {
            topToolLayout.startAnimation(hideAnimation);
        } else {
            topToolLayout.startAnimation(showAnimation);
            // Made visible at once so the bar can be seen while it slides in; in the hide branch
            // it stays visible until the animation ends.
            topBar.getContentView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode,getClass().getName());

        if (readController != null) {
            // The reader gets the key first; if it reports the key handled, the activity's default
            // handling is skipped.
            if (readController.handleKeyDown(this, keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public int getLayoutId() {
        return R.layout.pep_act_read;
    }


    /**
     * 页面不显示后停止音频
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioPlayer != null) {
            // Stops audio whenever the activity leaves the foreground.
            audioPlayer.stopPlayback();
        }
    }

    /**
     * 系统内存不足回收时的存值
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        ((ReadContract.ReaderView) getPresenter()).refreshView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // curPageMode is 1 in portrait and 2 otherwise, and it is passed to the annotation popup.
        // Unlike loadDocument, any non-portrait orientation switches to layout mode 4.
        int curPageMode = 2;
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            readController.setLayoutMode(1);
            SessionManager.retryCount = 2;
            curPageMode = 1;
            AnalyticsLogger.logEvent("jx200049", "点击[当双页模式切换] 单页模式开始");
        } else {
            readController.setLayoutMode(4);
            SessionManager.retryCount = 1;
            curPageMode = 2;
            AnalyticsLogger.logEvent("jx200050", "点击[当双页模式切换] 双页模式开始");
        }
        // An open annotation popup is shown again on the same page for the new mode; if the page
        // index lookup throws PDFException, the trace is printed and the popup is left as it was.
        if (AnnotPopup.getInstance().annot != null) {
            try {
                int curPageIndex = AnnotPopup.getInstance().annot.getPage().getIndex();
                AnnotPopup.getInstance().showOnPage(this, curPageIndex, curPageMode);
            } catch (PDFException e) {
                e.printStackTrace();
            }
        }
    }

    public void releaseResources() {

    }

    @Override
    protected void onPreCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onDataReady() {

    }

    /**
     * 解绑控件
     */
    @Override
    public void onDestroy() {
        // Releases resources and dismisses dialogs before readController is cleared, so later
        // animation callbacks skip the reset.
        releaseResources();
        dismissDialogs();
        if (null == readController) {
            super.onDestroy();
            return;
        }
        readController = null;
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void setPresenter(ViewContracts.CompletionCallback presenter) {

        // Casts to ReadPresenter, so any other presenter type fails here.
        this.presenter = ((ReadPresenter) presenter);
    }

    /**
     * 展示查到的资源list
     */
    @Override
    public void showResourceList(List<AnnotData> data) {
        // Annotations are loaded and the reader refreshed before applyPdfSetting, so the
        // hide-annotations setting applies to the freshly loaded set.
        readController.loadAnnots(data);
        readController.refresh();
        // secondaryDialog is cleared before dismissDialogs runs.
        secondaryDialog = null;
        applyPdfSetting();
        dismissDialogs();
    }

    /**
     * 展示页信息
     */
    @Override
    public void showPageInfo(BookPageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    @Override
    public void finishActivity() {
        // Skips a second finish when the activity is already finishing.
        if (isFinishing()) return;
        finish();
    }

    /**
     * This hook and the other plain lifecycle overrides only wrap the super call with
     * instrumentation calls.
     */
    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to every non-null fragment, since the activity does nothing with it
        // itself; a null list ends the method early.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList == null) {
            return;
        }
        for (Fragment fragment : fragmentList) {
            if (fragment != null) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setLogin(TextValue event) {
        finish();
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }

    @Override
    public CustomDialogView createTitleBar() {
        return null;
    }

    @Override
    public IconProgressView createLoadingView() {
        return null;
    }

    @Override
    public TitleView2 createEmptyView() {
        return null;
    }

    @Override
    protected void bindViews() {

    }

}
