/*
 * Shows a book's PDF for reading and annotating. initViews reads the book id, book type, requested
 * page and chapter from the intent, builds both toolbars from a JSON config, sets up the page view
 * and opens the document; the document-open callback then picks the start page. Every page change
 * is held inside a window anchored at currentPage and keeps the bookmark button in step. The
 * bottom container switches between the main bar and the pen or highlighter panels, whose buttons
 * share penColor, penThickness and penToolMode to set up the ink, line and squiggly tool handlers.
 * EventBus handlers open resources, create notes, switch annotation labels and reload after sync,
 * and labelInfo decides whether the loaded annotations are the signed-in user's own and may be
 * written back as FDF.
 */
package com.dorlavio.szjc.sdk.read.activity;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zaltero.sdk.PDFException;
import com.zaltero.sdk.pdf.PDFPage;
import com.zaltero.uiextensions.annots.ink.InkToolHandler;
import com.zaltero.uiextensions.annots.line.LineToolHandler;
import com.zaltero.uiextensions.annots.textmarkup.squiggly.SquigglyToolHandler;
import com.zaltero.uiextensions.controls.toolbar.BaseBar;
import com.zaltero.uiextensions.controls.toolbar.IBaseItem;
import com.zaltero.uiextensions.controls.toolbar.ToolbarItemConfig;
import com.zaltero.uiextensions.controls.toolbar.impl.BaseBarImpl;
import com.zaltero.uiextensions.controls.toolbar.impl.BaseItemImpl;
import com.zaltero.uiextensions.controls.toolbar.impl.BottomBarImpl;
import com.zaltero.uiextensions.controls.toolbar.impl.CircleItemImpl;
import com.zaltero.uiextensions.utils.AppResource;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.base.BasePepActivity;
import com.dorlavio.szjc.sdk.base.contract.ViewContracts;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.base.view.CustomDialogView;
import com.dorlavio.szjc.sdk.base.view.IconProgressView;
import com.dorlavio.szjc.sdk.base.view.TitleView2;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.bean.ConfigBean;
import com.dorlavio.szjc.sdk.bean.PepContent;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.event.ContentInfo;
import com.dorlavio.szjc.sdk.event.HotArea;
import com.dorlavio.szjc.sdk.event.IndexState;
import com.dorlavio.szjc.sdk.event.LabelInfo;
import com.dorlavio.szjc.sdk.event.PointIndex;
import com.dorlavio.szjc.sdk.event.ResourceWrapper;
import com.dorlavio.szjc.sdk.event.TextValue;
import com.dorlavio.szjc.sdk.player.AudioPlayerView;
import com.dorlavio.szjc.sdk.read.bean.BookPageInfo;
import com.dorlavio.szjc.sdk.read.bean.EditResEvent;
import com.dorlavio.szjc.sdk.read.dia.TransListDia;
import com.dorlavio.szjc.sdk.read.fragment.ChapterListFragment;
import com.dorlavio.szjc.sdk.read.fragment.ResListFragment;
import com.dorlavio.szjc.sdk.read.handler.NoteEditDialog;
import com.dorlavio.szjc.sdk.read.handler.PagingModule;
import com.dorlavio.szjc.sdk.read.handler.annot.AnnotHandler;
import com.dorlavio.szjc.sdk.read.handler.pagenav.PageNavHandler;
import com.dorlavio.szjc.sdk.read.handler.screen.ScreenHandler;
import com.dorlavio.szjc.sdk.read.handler.screen.ScreenState;
import com.dorlavio.szjc.sdk.read.handler.textselect.TextSelectHandler;
import com.dorlavio.szjc.sdk.read.mark.MarkManager;
import com.dorlavio.szjc.sdk.read.mark.ResourceOpener;
import com.dorlavio.szjc.sdk.read.presenter.ReadContract;
import com.dorlavio.szjc.sdk.read.presenter.ReadPresenter;
import com.dorlavio.szjc.sdk.read.utils.AnnotRectUtil;
import com.dorlavio.szjc.sdk.read.utils.NoteManager;
import com.dorlavio.szjc.sdk.read.utils.PageIndexHelper;
import com.dorlavio.szjc.sdk.read.utils.ReadCacheManager;
import com.dorlavio.szjc.sdk.read.view.AnnotPopup;
import com.dorlavio.szjc.sdk.read.view.ReadToolBar;
import com.dorlavio.szjc.sdk.read.view.SlidingPdfView;
import com.dorlavio.szjc.sdk.sync.DownloadManager;
import com.dorlavio.szjc.sdk.sync.FdfSyncTask;
import com.dorlavio.szjc.sdk.sync.ResourceSubDownTask;
import com.dorlavio.szjc.sdk.sync.SyncSession;
import com.dorlavio.szjc.sdk.util.CommonUtils;
import com.dorlavio.szjc.sdk.util.ConfigFileUtil;
import com.dorlavio.szjc.sdk.util.ScreenUtil;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.sdk.view.CustomViewDialogHelper;
import com.velvalix.frame.analytics.AnalyticsLogger;
import com.velvalix.frame.pdf.ReaderManager;
import com.velvalix.frame.pdf.listener.PageChangeListener;
import com.velvalix.frame.pdf.listener.PdfEventListener;
import com.velvalix.frame.pdf.listener.ReaderListener;
import com.velvalix.frame.pdf.listener.TapGestureListener;
import com.velvalix.frame.pdf.model.AnnotData;
import com.velvalix.frame.pdf.model.DocumentSource;
import com.velvalix.frame.pdf.model.FdfDocument;
import com.velvalix.frame.pdf.search.SearchCancelListener;
import com.velvalix.frame.pdf.tree.TreePosition;
import com.velvalix.frame.pdf.type.AnnotType;
import com.velvalix.frame.pdf.type.ToolType;
import com.velvalix.frame.pdf.view.PdfPageView;
import com.velvalix.frame.json.GsonHelper;
import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.thread.ThreadPoolManager;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The generic arguments tie the base activity to BookBean data and a completion-callback
 * presenter. That presenter is always a ReadPresenter, stored through setPresenter, and every
 * presenter call in this class casts it to ReadContract.ReaderView.
 */
@NBSInstrumented
public class ReadActivity extends BasePepActivity<BookBean, ViewContracts.CompletionCallback> implements ReadContract.BookListView, ReaderListener {

    /**
     * Tool-mode codes that applyPenSettings compares against penToolMode, so the three values must
     * stay distinct. penToolMode starts at 0, which matches none of them, so applyPenSettings does
     * nothing until setupPenTools sets ink mode.
     */
    private static int lineToolMode = 1;
    private static int inkToolMode = 2;
    private static int squigglyToolMode = 3;
    /**
     * Static, so every instance of this activity shares it. The paging button acts only while it
     * is true, and clears it after one toggle.
     */
    private static boolean pagingEnabled;
    public ImageView penRed;
    public ImageView penBlue;
    public ImageView penYellow;
    public ImageView penBlack;
    public ImageView penLine;
    public ImageView penCurve;
    public ImageView penSquiggly;
    public ImageView penSizeSmall;
    public ImageView penSizeMiddle;
    public ImageView penSizeLarge;
    public ImageView penEraser;
    public ImageView penClear;
    public ImageView lightRed;
    public ImageView lightBlue;
    public ImageView lightYellow;
    public ImageView lightBlack;
    public ImageView lightEraser;
    public ImageView lightClear;
    public AudioPlayerView audioPlayer;
    private View penFinishView;
    private View lightFinishView;
    private CustomViewDialogHelper markNameDialog;
    /**
     * Ink handler set up for the highlighter panel. setupInkTools and setInkColor give it
     * thickness 10 and opacity 50 each time, so a highlighter colour change never keeps the pen's
     * thickness.
     */
    private InkToolHandler blueInkHandler;
    /**
     * lineHandler and squigglyHandler are fetched lazily on the first tap of their pen-panel
     * buttons. penToolMode only switches to line or squiggly mode right after that fetch, so
     * applyPenSettings can rely on the matching handler being set.
     */
    private SquigglyToolHandler squigglyHandler;
    private LineToolHandler lineHandler;
    /**
     * Ink handler for the pen panel at opacity 100. It is fetched in setupPenTools and fetched
     * again in the curve click if it is still null.
     */
    private InkToolHandler penInkHandler;
    /**
     * Shared pen state. Each colour or size tap in the pen panel updates these two fields and then
     * calls applyPenSettings, which pushes them to whichever tool penToolMode names. Thickness is
     * 2, 4 or 8, and setupPenTools starts at red and 4.
     */
    private int penColor;
    private int penThickness;
    /**
     * Current annotation label. Comparing its summary with the user id decides whether the
     * annotations are the user's own and may be saved, and its title and subtitle locate the FDF
     * file loaded in showResourceList. loadBook fills in a default label when none is given.
     */
    private LabelInfo labelInfo;
    /**
     * Set by ShowNoteViewEvent and read later by addNoteEvent. A note resource event uses whatever
     * point and page were last stored, and addNoteEvent overwrites notePoint with the adjusted
     * position.
     */
    private PointF notePoint;
    private int notePageIndex;
    private ConfigBean config;
    /**
     * Holds a PagingModule over the page container. togglePagingMode resets it when paging is
     * switched on.
     */
    private PagingModule screenHandler;
    private ResListFragment resListFragment;
    /**
     * initialPage comes from the "page" extra, and -1 means no page was requested. currentPage is
     * the anchor of the paging window, set when the document opens. When chapterId is non-null it
     * takes priority over initialPage in both the open and the page-change handlers.
     */
    int initialPage;
    int currentPage;
    String chapterId;
    /**
     * pdfView is the container from the layout. pdfViewControl is the page view the reader manager
     * creates over it. onDestroy sets pdfViewControl to null, and the back button, key handling
     * and hide animation check for that.
     */
    private SlidingPdfView pdfView;
    private PdfPageView pdfViewControl;
    private String bookId;
    private int bookType;
    private FrameLayout topToolContainer;
    private FrameLayout bottomToolContainer;
    private View penEditView;
    private View lightEditView;
    private BaseBarImpl topBar;
    private BaseBarImpl bottomBar;

    /**
     * Top-bar buttons. moreItem stays null when the config turns the more menu off.
     */
    private IBaseItem moreItem;
    private IBaseItem syncItem;
    private IBaseItem searchItem;
    private IBaseItem bookmarkItem;
    private IBaseItem backItem;

    /**
     * 顶部标题
     */
    private IBaseItem titleItem;

    /**
     * Created once by initAnimations. The show sets slide the bars in from off-screen, the hide
     * sets slide them out, and their listeners set the final visibility.
     */
    private AnimationSet hideTopAnim;
    private AnimationSet showTopAnim;
    private AnimationSet showBottomAnim;
    private AnimationSet hideBottomAnim;
    /**
     * Supplied by the presenter through showPageInfo and passed to MarkManager and NoteManager. It
     * stays null until that callback has run.
     */
    private BookPageInfo bookPageInfo;

    /**
     * Bottom-bar buttons. Each stays null when its config flag is off.
     */
    public CircleItemImpl chapterListItem = null;
    public CircleItemImpl resListItem = null;
    public CircleItemImpl showAnnotItem = null;
    public CircleItemImpl showDiyItem = null;
    public CircleItemImpl inkItem = null;
    public CircleItemImpl lightItem = null;
    public CircleItemImpl noteItem = null;
    public CircleItemImpl pagingItem = null;
    /**
     * Width of the paging window in pages. Each pass through the chapter branch of onPageChanged
     * replaces it with the chapter's page count; otherwise it keeps its starting value of 6.
     */
    private int pageSpan = 6;
    /**
     * Holds lineToolMode, inkToolMode or squigglyToolMode once the pen panel has been opened, and
     * 0 before that.
     */
    private int penToolMode = 0;

    @Override
    public ViewContracts.CompletionCallback createPresenter() {
        // Delegates to createPresenter2, which also stores the presenter, so getPresenter and
        // later casts see this same instance.
        return createPresenter2();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hides the system UI before super.onCreate. It then registers with EventBus so the
        // @Subscribe methods below receive posts; the matching unregister is the last step of
        // onDestroy.
        NBSTraceEngine.startTracing(this.getClass().getName());
        hideSystemUi();
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        // A missing "page" extra gives -1 and a missing chapterId gives null. bookType defaults to
        // 0, which is the only type that shows the more, resource-list and diy buttons.
        bookId = getIntent().getStringExtra("bookid");
        bookType = getIntent().getIntExtra("bookType", 0);
        initialPage = getIntent().getIntExtra("page", -1);
        chapterId = getIntent().getStringExtra("chapterId");
        // The config file's JSON is parsed into ConfigBean, whose flags decide which toolbar
        // buttons are built below.
        String strValue = ConfigFileUtil.readConfig(this);
        config = GsonHelper.getInstance().fromJson(strValue, ConfigBean.class);
        // Annotations and the diy layer start hidden on every open, whatever an earlier session
        // left in the session manager.
        SessionManager.getInstance().setShowAnnot(false);
        SessionManager.getInstance().setShowDiv(false);
        // Order matters here. findViews fills in the containers and panel views that the bar
        // builders use. The page view must exist before loadBook, which sets its layout mode and
        // opens the document.
        findViews();

        initTopBar();
        initBottomBar();
        ((ReadContract.ReaderView) getPresenter()).showToast(bookId);
        initPdfViewControl();
        initAnimations();
        loadBook(bookId, null);
    }

    private void initPdfViewControl() {
        // Binds the reader manager to the SlidingPdfView. The page view it returns reports reader
        // events to this activity and taps to gestureListener, which is a field initialiser and so
        // already exists.
        ReaderManager.getInstance().init(this, pdfView);
        pdfViewControl = (PdfPageView) ReaderManager.getInstance().getPageView();
        pdfViewControl.setReaderListener(this);
        pdfViewControl.setTapGestureListener(gestureListener);

        // Modules are switched on by their name strings. The handlers added next take text
        // selection, screen, annotation and page-navigation input in addition to the activity's
        // own listeners.
        pdfViewControl.enableModule("Stamp Module");
        pdfViewControl.enableModule("PDFImage Module");
        pdfViewControl.enableModule("Note Module");
        pdfViewControl.enableModule("Page Navigation Module");
        pdfViewControl.enableModule("TextSelect Module");
        pdfViewControl.enableModule("Search Module");

        pdfViewControl.addHandler(new TextSelectHandler(this, pdfView));
        pdfViewControl.addHandler(new ScreenHandler(this));
        pdfViewControl.addHandler(new AnnotHandler(this, pdfView));
        pdfViewControl.addHandler(new PageNavHandler(this));

        // Copies the session's diy flag into the static ScreenState field. It is false at this
        // point because initViews has just cleared it.
        ScreenState.showDiy = SessionManager.getInstance().isShowDiv();

        screenHandler = new PagingModule(this, pdfView);
        PageChangeListener pageChangeListener = new PageChangeListener() {
            @Override
            public void onPageChanged(int oldIndex, int currentIndex) {
                // Keep paging inside the opened chapter or the range around the requested page
                if (chapterId != null) {
                    // Chapter branch, one-page layout. With currentPage 10 and a 6-page chapter,
                    // the allowed range is 11 to 15: index 16 jumps back to 15, and index 10 jumps
                    // forward to 11.
                    pageSpan = PageIndexHelper.getChapterPageCount(chapterId);
                    // Layout mode 1 is the portrait value set by loadBook and
                    // onConfigurationChanged. Any other mode, such as 4 in landscape, takes the
                    // two-page branch, whose bounds depend on whether the anchor is odd or even.
                    if (pdfViewControl.getLayoutMode() == 1) {
                        if (currentIndex > currentPage + pageSpan - 1) {
                            pdfViewControl.goToPage(currentPage + pageSpan - 1);
                        }
                        if (currentIndex < currentPage + 1) {
                            pdfViewControl.goToPage(currentPage + 1);
                        }
                    } else {
                        // Two-page layout. An odd anchor of 11 with span 6 allows 12 to 17, while
                        // an even anchor of 10 allows 10 to 15, so the lower bound differs by one
                        // between the cases.
                        if (currentPage % 2 != 0) {
                            if (currentIndex > currentPage + pageSpan) {
                                pdfViewControl.goToPage(currentPage + pageSpan);
                            } else if (currentIndex < currentPage + 1) {
                                pdfViewControl.goToPage(currentPage + 1);
                            }
                        } else {
                            if (currentIndex > currentPage + pageSpan - 1) {
                                pdfViewControl.goToPage(currentPage + pageSpan - 1);
                            } else if (currentIndex < currentPage) {
                                pdfViewControl.goToPage(currentPage);
                            }
                        }
                    }
                } else if (initialPage != -1) {
                    if (pdfViewControl.getLayoutMode() == 1) {
                        if (currentIndex > currentPage + pageSpan - 1) {
                            pdfViewControl.goToPage(currentPage + pageSpan - 1);
                        }
                        if (currentIndex < currentPage - pageSpan + 1) {
                            pdfViewControl.goToPage(currentPage - pageSpan + 1);
                        }
                    } else {
                        if (currentPage % 2 != 0) {
                            if (currentIndex > currentPage + pageSpan - 1) {
                                pdfViewControl.goToPage(currentPage + pageSpan - 1);
                            } else if (currentIndex < currentPage - pageSpan + 1) {
                                pdfViewControl.goToPage(currentPage - pageSpan + 1);
                            }
                        } else {
                            if (currentIndex > currentPage + pageSpan - 1) {
                                pdfViewControl.goToPage(currentPage + pageSpan - 1);
                            } else if (currentIndex < currentPage - pageSpan) {
                                pdfViewControl.goToPage(currentPage - pageSpan);
                            }
                        }
                    }
                }
                // After any clamping, the bookmark button shows whether the reported index is
                // marked.
                if (MarkManager.getInstance(bookPageInfo).isMarked(currentIndex)) {
                    bookmarkItem.setSelected(true);
                } else {
                    bookmarkItem.setSelected(false);
                }
            }

            @Override
            public void onPageVisible(int i) {

            }

            @Override
            public void onPageInvisible(int i) {

            }

            @Override
            public void onPageWillMove(int i, int i1) {

            }

            @Override
            public void onPageMoved(boolean b, int i, int i1) {

            }

            @Override
            public void onPageJumped() {

            }

            @Override
            public void onPagesWillInsert(int i, int[] ints) {

            }

            @Override
            public void onPagesInserted(boolean b, int i, int[] ints) {

            }

            @Override
            public void onPagesWillRemove(int[] ints) {

            }

            @Override
            public void onPagesRemoved(boolean b, int[] ints) {

            }

            @Override
            public void onPagesWillRotate(int[] ints, int i) {

            }

            @Override
            public void onPagesRotated(boolean b, int[] ints, int i) {

            }
        };
        pdfViewControl.addPageChangeListener(pageChangeListener);

        PdfEventListener pdfEventListener = new PdfEventListener() {
            @Override
            public void onDocumentOpened(DocumentSource documentSource) {
                // On open, annotation visibility is applied again from the session. The loading
                // dialog is shown only when the inherited secondaryDialog is null, and
                // showResourceList sets it back to null.
                pdfViewControl.setAnnotVisible(SessionManager.getInstance().isShowAnnot(), SessionManager.resourceEnabled);
                if (secondaryDialog == null) {
                    showLoading(getString(R.string.pep_book_loading), false);
                }
                int targetPage;
                // Chapter case: the anchor is the presenter's index for the chapter's raw page
                // index plus one, and the document opens there.
                if (chapterId != null) {

                    currentPage = ((ReadContract.ReaderView) getPresenter()).getPageIndex(PageIndexHelper.getChapterPageIndexRaw(chapterId) + 1);
                    targetPage = currentPage;

                } else if (initialPage != -1) {
                    // Requested-page case: the presenter maps the page to an index. An unmatched
                    // page keeps -1, which falls through to page 1 below.
                    currentPage = ((ReadContract.ReaderView) getPresenter()).getPageIndex(initialPage);
                    if (currentPage == -1) {
                        targetPage = currentPage;
                    } else if (SessionManager.retryCount == 1) {
                        if (currentPage % 2 != 0) {
                            targetPage = currentPage;
                        } else {
                            targetPage = currentPage - 1;
                        }
                    } else {
                        targetPage = currentPage - 1;
                    }
                } else {
                    // With neither a chapter nor a requested page, reading resumes at the last
                    // page stored for this book and this user.
                    targetPage = BookDatabase.getInstance().getLastReadPage(bookId, SessionManager.getInstance().getUserId());
                }
                // Any target of zero or below, including -1 from an unmatched page, opens page 1.
                if (targetPage <= 0) {
                    pdfViewControl.goToPage(1);
                } else {
                    pdfViewControl.goToPage(targetPage);
                }

                if (MarkManager.getInstance(bookPageInfo).isMarked(pdfViewControl.getCurrentPage())) {
                    bookmarkItem.setSelected(true);
                } else {
                    bookmarkItem.setSelected(false);
                }

                ((ReadContract.ReaderView) getPresenter()).showTitledMessage(labelInfo.getSummary(), bookId);

                // The annotation button's selected state is synced to the session flag that was
                // just applied to the page view.
                showAnnotItem.setSelected(SessionManager.getInstance().isShowAnnot());
            }

            @Override
            public void onDocumentSaving(boolean b) {
                // The FDF is written only for the user's own label (a null label, or a summary
                // equal to the user id) and only when the flag passed in is true. The current page
                // text goes to the presenter in every case.
                showLoading(getString(R.string.pep_saveing), false);
                if (labelInfo == null || labelInfo.getSummary().equals(SessionManager.getInstance().getUserId())) {
                    if (b) saveAnnotFile();
                }

                ((ReadContract.ReaderView) getPresenter()).setPageText(pdfViewControl.getCurrentPage(), bookId);
            }

            @Override
            public void onDocumentSaved(DocumentSource documentSource, String s) {

            }

            @Override
            public void onDocumentClosing(DocumentSource documentSource) {

            }
        };

        ReaderManager.getInstance().addListener(pdfEventListener);
        // The audio player starts hidden and sits 70 dp above the bottom of the page container.
        audioPlayer = new AudioPlayerView(this);
        audioPlayer.hide();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = ScreenUtil.getDisplay().dp2px(70f);
        pdfView.addView(audioPlayer, layoutParams);

        // The resource opener handler is added last, after the listeners and the audio player are
        // in place.
        pdfViewControl.addHandler(new ResourceOpener());
    }

    public ReadPresenter createPresenter2() {
        // Stores the presenter before returning it, so createPresenter and setPresenter agree on
        // one instance.
        ReadPresenter readPresenter = new ReadPresenter(this);
        setPresenter(readPresenter);
        return readPresenter;
    }

    private void findViews() {
        pdfView = (SlidingPdfView) findViewById(R.id.pdfViewCtrl);
        topToolContainer = (FrameLayout) findViewById(R.id.topToolView);
        bottomToolContainer = (FrameLayout) findViewById(R.id.bottomToolView);
        // Both tool panels are inflated without a parent and are attached to bottomToolContainer
        // only when their mode is entered. Their buttons are looked up once here and reused for
        // the activity's lifetime.
        penEditView = View.inflate(this, R.layout.pen_edit_pep, null);
        lightEditView = View.inflate(this, R.layout.v_edit_pep, null);
        penYellow = (ImageView) penEditView.findViewById(R.id.iv_pen_yellow);
        penBlue = (ImageView) penEditView.findViewById(R.id.iv_pen_blue);
        penRed = (ImageView) penEditView.findViewById(R.id.iv_pen_red);
        penBlack = (ImageView) penEditView.findViewById(R.id.iv_pen_black);
        penLine = (ImageView) penEditView.findViewById(R.id.iv_pen_line);
        penCurve = (ImageView) penEditView.findViewById(R.id.iv_pen_curve);
        penSquiggly = (ImageView) penEditView.findViewById(R.id.iv_pen_squlggly);
        penSizeSmall = (ImageView) penEditView.findViewById(R.id.iv_pen_small);
        penSizeMiddle = (ImageView) penEditView.findViewById(R.id.iv_pen_middle);
        penSizeLarge = (ImageView) penEditView.findViewById(R.id.iv_pen_large);
        penEraser = (ImageView) penEditView.findViewById(R.id.iv_pen_eraser);
        penClear = (ImageView) penEditView.findViewById(R.id.iv_pen_clear);
        penFinishView = penEditView.findViewById(R.id.tv_pen_finish);
        lightYellow = (ImageView) lightEditView.findViewById(R.id.iv_light_yellow);
        lightRed = (ImageView) lightEditView.findViewById(R.id.iv_light_red);
        lightBlue = (ImageView) lightEditView.findViewById(R.id.iv_light_blue);
        lightBlack = (ImageView) lightEditView.findViewById(R.id.iv_light_black);
        lightFinishView = lightEditView.findViewById(R.id.tv_light_finish);
        lightEraser = (ImageView) lightEditView.findViewById(R.id.iv_light_eraser);
        lightClear = (ImageView) lightEditView.findViewById(R.id.iv_light_clear);
    }

    public void initTopBar() {
        int iconStyle;
        topBar = new ReadToolBar(this);
        // The bar lays items out horizontally (orientation 0) and does not intercept touches meant
        // for its children.
        topBar.setInterceptTouch(false);
        topBar.setOrientation(0);
        topBar.setBackgroundColor(getResources().getColor(R.color.pep_title_color));
        topBar.setItemSpace(1);
        topToolContainer.addView(topBar.getContentView());
        int padding = CommonUtils.dp2px(8.0F);

        searchItem = new BaseItemImpl(getApplicationContext());
        searchItem.setTag(ToolbarItemConfig.ITEM_TOPBAR_SEARCH_TAG);
        searchItem.setImageResource(R.drawable.ic_pep_search);
        searchItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // openSearch only registers a cancel listener. The bars then hide if the top bar
                // is visible, or show otherwise.
                openSearch();
                animateBars(topBar.getContentView().getVisibility() == View.VISIBLE);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        searchItem.getContentView().setPadding(padding, 0, padding, 0);

        syncItem = new BaseItemImpl(getApplicationContext());
        syncItem.setTag(ToolbarItemConfig.ITEM_TOPBAR_SEARCH_TAG);
        syncItem.setImageResource(R.drawable.ps_cloud_selecter);
        syncItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                syncAnnots();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        syncItem.getContentView().setPadding(padding, 0, padding, 0);

        bookmarkItem = new BaseItemImpl(getApplicationContext());
        bookmarkItem.setTag(ToolbarItemConfig.ITEM_TOPBAR_READINGMARK_TAG);
        bookmarkItem.setImageResource(R.drawable.bookmark_topbar_blue_add_selector);
        bookmarkItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // A document state of 0 blocks bookmarking with a warning toast instead of opening
                // the bookmark dialog.
                if (pdfViewControl.getDocState() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.pep_mark_warn), Toast.LENGTH_SHORT).show();
                } else {
                    addBookmark();
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        bookmarkItem.getContentView().setPadding(padding, 0, padding, 0);

        if (config.isMore()) {
            int icon = R.drawable.ps_more_selecter;
            // When the more menu has both Share and transList on, style 0 keeps the more icon and
            // no click listener is set here. Any other combination, including a null menu,
            // switches to the translation icon, which opens TransListDia for this book.
            if (config.getMoreMenu() != null && config.getMoreMenu().Share && config.getMoreMenu().transList) {
                iconStyle = 0;
            } else {
                iconStyle = 1;
            }
            moreItem = new BaseItemImpl(getApplicationContext());
            moreItem.setTag(ToolbarItemConfig.ITEM_TOPBAR_MORE_TAG);
            if (iconStyle != 0) icon = R.drawable.trans_selecter;
            moreItem.setImageResource(icon);
            if (iconStyle != 0) {
                moreItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSActionInstrumentation.onClickEventEnter(v, this);
                        TransListDia.newInstance(bookId).show(getSupportFragmentManager(), "Trans");
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });
            }
            moreItem.getContentView().setPadding(padding, 0, padding, 0);
        }
        backItem = new BaseItemImpl(this);
        backItem.setImageResource(R.drawable.pep_back);
        backItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Leaves through the page view while it exists, and simply finishes the activity
                // once onDestroy has cleared it. The analytics entry carries the book id wrapped
                // in braces.
                if (pdfViewControl != null) {
                    pdfViewControl.exitReader();
                } else {
                    finish();
                }
                AnalyticsLogger.log("jx200016", String.format("{%s}", bookId));
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        backItem.getContentView().setPadding(CommonUtils.dp2px(5.0F), 0, CommonUtils.dp2px(20.0F), 0);
        //标题
        ThreadPoolManager.getMixedPool().execute(new Runnable() {
            @Override
            public void run() {
                BookDatabase.getInstance().getBook(bookId).getName();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String title = BookDatabase.getInstance().getBook(bookId).getName();
                        // Titles longer than 12 characters are cut short: a 15-character name
                        // shows its first 12 characters followed by "...".
                        if (title.length() > 12) {
                            title = title.substring(0, 12) + "...";
                        }
                        titleItem.setText(title);
                    }
                });
            }
        });
        titleItem = new BaseItemImpl(this);
        titleItem.setTextSize(getResources().getDimension(R.dimen.sp_6));
        titleItem.setTextColor(getResources().getColor(R.color.black));
        topBar.addView(titleItem, BaseBar.TB_Position.Position_CENTER);

        // Each top item is added only when its config flag allows it. The more button also needs
        // bookType 0.
        if (config.isBack()) {
            topBar.addView(backItem, BaseBar.TB_Position.Position_LT);
        }
        if (config.isAddBookMark()) {
            topBar.addView(bookmarkItem, BaseBar.TB_Position.Position_RB);
        }
        if (config.isSync()) {
            topBar.addView(syncItem, BaseBar.TB_Position.Position_RB);
        }
        if (config.isSearch()) {
            topBar.addView(searchItem, BaseBar.TB_Position.Position_RB);
        }
        if (bookType == 0) {
            if (config.isMore()) {
                topBar.addView(moreItem, BaseBar.TB_Position.Position_RB);
            }
        }
    }

    public void addBookmark() {
        //判断当前页是不是【加过】的书签
        if (MarkManager.getInstance(bookPageInfo).isMarked(pdfViewControl.getCurrentPage())) {
            //如果是,就【去掉】书签
            MarkManager.getInstance(bookPageInfo).deleteMark(pdfViewControl.getCurrentPage());
            bookmarkItem.setSelected(false);
        } else {
            markNameDialog = new CustomViewDialogHelper(this, R.layout.dia_mark_pep, "添加书签", "确认", "取消");
            markNameDialog.show3();
            markNameDialog.setListener(new CustomViewDialogHelper.ButtonListener() {
                @Override
                public boolean onPositiveClick(View contentView, DialogInterface dialog, int which) {
                    EditText editText = (EditText) contentView.findViewById(R.id.edit_addmark);
                    String markName = editText.getText().toString().trim();
                    // Empty or whitespace-only names are rejected with a toast and a false return,
                    // and nothing is saved.
                    if (EmptyUtil.isEmpty(markName)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.name_no_empty), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    MarkManager.getInstance(bookPageInfo).addOrUpdateMark(pdfViewControl.getCurrentPage(),
                            markName, bookId);
                    bookmarkItem.setSelected(true);
                    return true;
                }

                @Override
                public void onNegativeClick(View contentView, DialogInterface dialog, int which) {

                }
            });
        }
        // Logged on both branches, before the dialog has been answered.
        AnalyticsLogger.log("jx200010", bookId);
    }

    public void initBottomBar() {
        bottomBar = new BottomBarImpl(getApplicationContext());
        // Bottom items share the circular background, relation 13 and a text size converted from
        // the toolbar pixel dimension to dp.
        bottomBar.setItemSpace(60);
        bottomBar.setBackgroundColor(Color.WHITE);

        int resId = R.drawable.rd_bar_circle_bg_selector;
        int textSize = getResources().getDimensionPixelSize(R.dimen.ux_text_height_toolbar);
        int interval = getResources().getDimensionPixelSize(R.dimen.ux_toolbar_button_icon_text_vert_interval);
        // 目录
        if (config.isChapterOrMarkList()) {
            chapterListItem = new CircleItemImpl(getApplicationContext());
            chapterListItem.setImageResource(R.drawable.ps_list_selecter);
            chapterListItem.setText(AppResource.getString(this, R.string.rd_bar_panel));
            chapterListItem.setTextColorResource(R.drawable.ps_text_selecter);
            chapterListItem.setRelation(13);
            chapterListItem.setCircleRes(resId);
            chapterListItem.setInterval(interval);
            chapterListItem.setTextSize(ScreenUtil.getDisplay().px2dp(textSize));
            bottomBar.addView(chapterListItem, BaseBar.TB_Position.Position_CENTER);
            chapterListItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    AnalyticsLogger.log("jx200053", bookId);
                    showChapterList();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }

        // The resource catalog button always gets its click listener, but it is placed on the bar
        // only for bookType 0.
        if (config.isResourceCatalog()) {
            resListItem = new CircleItemImpl(this);
            resListItem.setImageResource(R.drawable.ps_zy_selecter);
            resListItem.setText(AppResource.getString(this, R.string.rd_bar_reslist));
            resListItem.setTextColorResource(R.drawable.ps_text_selecter);
            resListItem.setRelation(13);
            resListItem.setCircleRes(resId);
            resListItem.setInterval(interval);
            resListItem.setTextSize(ScreenUtil.getDisplay().px2dp(textSize));
            if (bookType == 0) {
                bottomBar.addView(resListItem, BaseBar.TB_Position.Position_CENTER);
            }
            resListItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    AnalyticsLogger.log("jx200070", bookId);
                    showResList();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }

        if (config.isNote()) {
            noteItem = new CircleItemImpl(getApplicationContext());
            noteItem.setImageResource(R.drawable.ps_note_selecter);
            noteItem.setText(AppResource.getString(this, R.string.rd_bar_note));
            noteItem.setTextColorResource(R.drawable.ps_text_selecter);
            noteItem.setRelation(13);
            noteItem.setCircleRes(resId);
            noteItem.setInterval(interval);
            noteItem.setTextSize(ScreenUtil.getDisplay().px2dp(textSize));
            bottomBar.addView(noteItem, BaseBar.TB_Position.Position_CENTER);
            noteItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    // Switches on the note tool with auto refresh, and tells the user by toast how
                    // to add a note.
                    pdfViewControl.setCurrentTool(ToolType.Note);
                    SessionManager.getInstance().setAutoRefresh(true);
                    Toast.makeText(getApplicationContext(), getString(R.string.addnote), Toast.LENGTH_SHORT).show();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }

        if (config.isInk()) {
            inkItem = new CircleItemImpl(getApplicationContext());
            inkItem.setImageResource(R.drawable.ps_pen_selecter);
            inkItem.setText(AppResource.getString(this, R.string.rd_bar_ink));
            inkItem.setTextColorResource(R.drawable.ps_text_selecter);
            inkItem.setRelation(13);
            inkItem.setCircleRes(resId);
            inkItem.setInterval(interval);
            inkItem.setTextSize(ScreenUtil.getDisplay().px2dp(textSize));
            bottomBar.addView(inkItem, BaseBar.TB_Position.Position_CENTER);

            inkItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    // The ink button opens the pen panel; the highlight button below opens the
                    // highlighter panel.
                    setupPenTools();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }

        if (config.isHighLight()) {
            lightItem = new CircleItemImpl(getApplicationContext());
            lightItem.setImageResource(R.drawable.ps_light_selecter);
            lightItem.setText(AppResource.getString(this, R.string.rd_bar_light));
            lightItem.setTextColorResource(R.drawable.ps_text_selecter);
            lightItem.setRelation(13);
            lightItem.setCircleRes(resId);
            lightItem.setInterval(interval);
            lightItem.setTextSize(ScreenUtil.getDisplay().px2dp(textSize));
            bottomBar.addView(lightItem, BaseBar.TB_Position.Position_CENTER);

            lightItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    setupInkTools();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }

        bottomToolContainer.addView(bottomBar.getContentView());
        if (config.isShowOrHideAnnot()) {
            showAnnotItem = new CircleItemImpl(getApplicationContext());
            showAnnotItem.setImageResource(R.drawable.res_light_selector);
            // The label reads "hide" while annotations are shown and "show" while they are hidden,
            // and toggleAnnotVisibility keeps it that way.
            showAnnotItem.setText(getString(SessionManager.getInstance().isShowAnnot() ? R.string.pep_hide : R.string.pep_show));
            showAnnotItem.setTextColorResource(R.drawable.ps_pen_gray_selector);
            showAnnotItem.setRelation(13);
            showAnnotItem.setCircleRes(resId);
            showAnnotItem.setInterval(interval);
            showAnnotItem.setTextSize(ScreenUtil.getDisplay().px2dp(textSize));
            bottomBar.addView(showAnnotItem, BaseBar.TB_Position.Position_CENTER);

            showAnnotItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    toggleAnnotVisibility();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });

            showAnnotItem.setSelected(SessionManager.getInstance().isShowAnnot());
        }

        // The diy and paging buttons are built under the same config flag as the annotation
        // toggle. The diy button is added to the bar only for bookType 0.
        if (config.isShowOrHideAnnot()) {
            showDiyItem = new CircleItemImpl(getApplicationContext());
            showDiyItem.setImageResource(R.drawable.res_light_selector_requ);
            showDiyItem.setText(getString(R.string.pep_hidediy));
            showDiyItem.setTextColorResource(R.drawable.ps_text_selecter);
            showDiyItem.setRelation(13);
            showDiyItem.setCircleRes(resId);
            showDiyItem.setInterval(interval);
            showDiyItem.setTextSize(ScreenUtil.getDisplay().px2dp(textSize));
            showDiyItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    AnalyticsLogger.log("jx200070", bookId);
                    toggleDiyVisibility();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });

            showDiyItem.setSelected(SessionManager.getInstance().isShowDiv());
            if (bookType == 0) {
                bottomBar.addView(showDiyItem, BaseBar.TB_Position.Position_CENTER);
            }
            //翻页模式
            pagingItem = new CircleItemImpl(getApplicationContext());
            pagingItem.setImageResource(R.drawable.res_light_selector);
            pagingItem.setText(AppResource.getString(this, R.string.rd_bar_paging));
            pagingItem.setTextColorResource(R.drawable.ps_text_selecter);
            pagingItem.setRelation(13);
            pagingItem.setCircleRes(resId);
            pagingItem.setInterval(interval);
            pagingItem.setTextSize(ScreenUtil.getDisplay().px2dp(textSize));
            // Auto refresh is switched off while the paging button is set up.
            SessionManager.getInstance().setAutoRefresh(false);
            pagingItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    // The click does nothing unless the static pagingEnabled flag is true. In that
                    // case togglePagingMode takes its disabling branch, and the flag is then
                    // cleared, so the next click does nothing again.
                    if (pagingEnabled) {
                        togglePagingMode();
                        pagingEnabled = false;
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }
    }

    public void setupInkTools() {
        // Swaps the bottom bar for the highlighter panel and switches on the ink tool at blue,
        // thickness 10 and opacity 50. The blue swatch is selected to match, and the click
        // listeners are installed again on every entry.
        bottomToolContainer.removeAllViews();
        bottomToolContainer.addView(lightEditView);
        pdfViewControl.setCurrentTool(ToolType.Ink);
        SessionManager.getInstance().setAutoRefresh(true);
        blueInkHandler = (InkToolHandler) pdfViewControl.getToolHandler(ToolType.Ink);
        int defColor = getResources().getColor(R.color.blue_color);
        blueInkHandler.setColor(defColor);
        blueInkHandler.setThickness(10.0f);
        blueInkHandler.setOpacity(50);
        lightYellow.setSelected(false);
        lightBlack.setSelected(false);
        lightRed.setSelected(false);
        lightEraser.setSelected(false);
        lightBlue.setSelected(true);

        // Each swatch selects itself, clears the other three through selectOnlyOne, and applies
        // the highlighter settings again with its colour resource.
        lightBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                v.setSelected(true);
                selectOnlyOne(lightRed, lightBlue, lightYellow);
                setInkColor(getResources().getColor(R.color.green_color));
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        lightRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                v.setSelected(true);
                selectOnlyOne(lightBlack, lightBlue, lightYellow);
                setInkColor(getResources().getColor(R.color.red_color));
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        lightBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                v.setSelected(true);
                selectOnlyOne(lightBlack, lightRed, lightYellow);
                setInkColor(getResources().getColor(R.color.blue_color));
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        lightYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                v.setSelected(true);
                selectOnlyOne(lightBlack, lightRed, lightBlue);
                setInkColor(getResources().getColor(R.color.yellow_color));
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        lightFinishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                exitAnnotMode();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        lightEraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                selectEraser();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // Clear drops the selected annotation, deselects every highlighter button, removes the
        // active tool handler and redraws.
        lightClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                pdfViewControl.setSelectedAnnot(null);
                resetLightTool();
                pdfViewControl.redraw();
                AnalyticsLogger.log("jx200004", "点击[清空]");
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    /**
     * Only deselects the three views passed in. Callers select the tapped view themselves, so
     * exactly one swatch of the four ends up selected.
     */
    public void selectOnlyOne(ImageView imageView, ImageView imageView2, ImageView imageView3) {
        imageView.setSelected(false);
        imageView2.setSelected(false);
        imageView3.setSelected(false);
    }

    /**
     * Applying a colour also leaves eraser mode, which is why the eraser button is deselected.
     * blueInkHandler must already have been fetched by setupInkTools.
     */
    public void setInkColor(int color) {
        lightEraser.setSelected(false);
        pdfViewControl.setCurrentTool(ToolType.Ink);

        SessionManager.getInstance().setAutoRefresh(true);
        blueInkHandler.setColor(color);
        blueInkHandler.setOpacity(50);
        blueInkHandler.setThickness(10.0f);

        AnalyticsLogger.log("jx200007", "点击[荧光笔]（" + color + "）");
    }

    /**
     * Resets the panel's buttons to red, middle and curve, then sets the ink handler to the same
     * values (red, thickness 4, opacity 100), so the buttons on screen and the tool agree.
     */
    public void setupPenTools() {
        bottomToolContainer.removeAllViews();
        bottomToolContainer.addView(penEditView);

        resetPenDefaults();
        penColor = getResources().getColor(R.color.red_color);
        penThickness = 4;
        pdfViewControl.setCurrentTool(ToolType.Ink);
        SessionManager.getInstance().setAutoRefresh(true);
        penInkHandler = (InkToolHandler) pdfViewControl.getToolHandler(ToolType.Ink);
        penInkHandler.setColor(penColor);
        penInkHandler.setThickness(penThickness);
        penInkHandler.setOpacity(100);

        // Starting in ink mode sends the first colour or size tap through the ink branch of
        // applyPenSettings.
        penToolMode = inkToolMode;

        // Each colour stores penColor, clears the other three swatches and sends the colour to the
        // tool named by penToolMode.
        penBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ImageView imageView = (ImageView) v;
                imageView.setSelected(true);
                penColor = getResources().getColor(R.color.black_color);
                selectOnlyOne(penYellow, penRed, penBlue);
                applyPenSettings();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        penYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ImageView imageView = (ImageView) v;
                imageView.setSelected(true);
                penColor = getResources().getColor(R.color.yellow_color);
                selectOnlyOne(penBlack, penRed, penBlue);
                applyPenSettings();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        penRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ImageView imageView = (ImageView) v;
                imageView.setSelected(true);
                penColor = getResources().getColor(R.color.red_color);
                selectOnlyOne(penBlack, penYellow, penBlue);
                applyPenSettings();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        penBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ImageView imageView = (ImageView) v;
                imageView.setSelected(true);
                penColor = getResources().getColor(R.color.blue_color);
                selectOnlyOne(penBlack, penYellow, penRed);
                applyPenSettings();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // Line, curve and squiggly are mutually exclusive. Each one records its tool in
        // penToolMode so later colour and size taps go to the right handler, and each leaves
        // eraser mode.
        penLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ImageView view = (ImageView) v;
                view.setSelected(true);
                penCurve.setSelected(false);
                penSquiggly.setSelected(false);
                penEraser.setSelected(false);
                setPenSizeVisible(true);

                // The line handler is fetched once and then given the current shared colour and
                // thickness before the tool is switched on.
                if (lineHandler == null) lineHandler = (LineToolHandler) pdfViewControl.getToolHandler(ToolType.Line);
                lineHandler.setColor(penColor);
                lineHandler.setThickness(penThickness);
                pdfViewControl.setCurrentTool(ToolType.Line);
                SessionManager.getInstance().setAutoRefresh(true);
                penToolMode = lineToolMode;
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        penCurve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ImageView view = (ImageView) v;
                penLine.setSelected(false);
                penSquiggly.setSelected(false);
                penEraser.setSelected(false);
                view.setSelected(true);
                setPenSizeVisible(true);

                if (penInkHandler == null) penInkHandler = (InkToolHandler) pdfViewControl.getToolHandler(ToolType.Ink);
                penInkHandler.setColor(penColor);
                penInkHandler.setThickness(penThickness);

                pdfViewControl.setCurrentTool(ToolType.Ink);
                SessionManager.getInstance().setAutoRefresh(true);
                penToolMode = inkToolMode;
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        penSquiggly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ImageView view = (ImageView) v;
                penLine.setSelected(false);
                penCurve.setSelected(false);
                penEraser.setSelected(false);
                // Squiggly takes no thickness, so the size buttons are hidden. setPaint receives
                // the shared colour with opacity 100.
                setPenSizeVisible(false);
                view.setSelected(true);

                if (squigglyHandler == null) {
                    squigglyHandler = (SquigglyToolHandler) pdfViewControl.getToolHandler(ToolType.Squiggly);
                }
                squigglyHandler.setPaint(penColor, 100);

                pdfViewControl.setCurrentTool(ToolType.Squiggly);
                SessionManager.getInstance().setAutoRefresh(true);
                penToolMode = squigglyToolMode;
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // Size buttons set small to 2, middle to 4 and large to 8, then apply the new thickness to
        // the current tool.
        penSizeSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ImageView view = (ImageView) v;
                view.setSelected(true);
                penSizeMiddle.setSelected(false);
                penSizeLarge.setSelected(false);
                penThickness = 2;
                applyPenSettings();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        penSizeMiddle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ImageView view = (ImageView) v;
                view.setSelected(true);
                penSizeSmall.setSelected(false);
                penSizeLarge.setSelected(false);
                penThickness = 4;
                applyPenSettings();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        penSizeLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ImageView view = (ImageView) v;
                view.setSelected(true);
                penSizeMiddle.setSelected(false);
                penSizeSmall.setSelected(false);
                penThickness = 8;
                applyPenSettings();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        penEraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Shows the size row again, then selectPenEraser deselects every colour, size and
                // shape button. The next colour or size tap goes back to the penToolMode tool,
                // because applyPenSettings deselects the eraser.
                setPenSizeVisible(true);
                ImageView view = (ImageView) v;
                view.setSelected(true);
                selectPenEraser();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        penClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Clear resets the page view, puts the pen defaults back (which also removes the
                // tool handler) and redraws.
                pdfViewControl.resetEmpty();
                resetPenDefaults();

                pdfViewControl.redraw();
                AnalyticsLogger.log("jx200004", "点击[清空]");
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        penFinishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                exitAnnotMode();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    public void setPenSizeVisible(boolean b) {
        if (b) {
            penSizeSmall.setVisibility(View.VISIBLE);
            penSizeMiddle.setVisibility(View.VISIBLE);
            penSizeLarge.setVisibility(View.VISIBLE);
        } else {
            penSizeSmall.setVisibility(View.GONE);
            penSizeMiddle.setVisibility(View.GONE);
            penSizeLarge.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the shared colour and thickness to the handler named by penToolMode. With penToolMode
     * still 0, none of the branches runs.
     */
    public void applyPenSettings() {
        penEraser.setSelected(false);
        if (penToolMode == inkToolMode) {
            penInkHandler.setColor(penColor);
            penInkHandler.setThickness(penThickness);
            penInkHandler.setOpacity(100);

            pdfViewControl.setCurrentTool(ToolType.Ink);
            SessionManager.getInstance().setAutoRefresh(true);
            AnalyticsLogger.log("jx200005", "点击[铅笔]");
        } else if (penToolMode == lineToolMode) {
            lineHandler.setColor(penColor);

            lineHandler.setThickness(penThickness);
            pdfViewControl.setCurrentTool(ToolType.Line);
            SessionManager.getInstance().setAutoRefresh(true);
            AnalyticsLogger.log("jx200006", "点击[直线]");

        } else if (penToolMode == squigglyToolMode) {
            squigglyHandler.setPaint(penColor, 100);

            pdfViewControl.setCurrentTool(ToolType.Squiggly);
            SessionManager.getInstance().setAutoRefresh(true);
        }
    }

    /**
     * Eraser for the highlighter panel. It deselects all four highlighter colours, and also penRed
     * in the pen panel.
     */
    public void selectEraser() {
        lightBlue.setSelected(false);
        lightBlack.setSelected(false);
        lightRed.setSelected(false);
        lightYellow.setSelected(false);
        penRed.setSelected(false);
        lightEraser.setSelected(true);

        pdfViewControl.setCurrentTool(ToolType.Eraser);
        SessionManager.getInstance().setAutoRefresh(true);
        AnalyticsLogger.log("jx200003", "点击[板擦]");
    }

    /**
     * Sets penToolMode back to ink even though it is called from the highlighter panel. It also
     * removes the active tool handler so that no tool stays switched on.
     */
    public void resetLightTool() {
        penToolMode = inkToolMode;
        lightBlue.setSelected(false);
        lightBlack.setSelected(false);
        lightRed.setSelected(false);
        lightYellow.setSelected(false);
        lightEraser.setSelected(false);

        pdfViewControl.setToolHandler(null);
        SessionManager.getInstance().setAutoRefresh(true);
    }

    public void selectPenEraser() {

        penSizeLarge.setSelected(false);
        penSizeMiddle.setSelected(false);
        penSizeSmall.setSelected(false);

        penBlue.setSelected(false);
        penRed.setSelected(false);
        penYellow.setSelected(false);
        penBlack.setSelected(false);
        penCurve.setSelected(false);
        penSquiggly.setSelected(false);
        penLine.setSelected(false);

        pdfViewControl.setCurrentTool(ToolType.Eraser);
        SessionManager.getInstance().setAutoRefresh(true);
        AnalyticsLogger.log("jx200003", "点击[板擦]");
    }

    /**
     * The default selection of red, middle and curve matches the colour and thickness that
     * setupPenTools applies straight afterwards.
     */
    public void resetPenDefaults() {
        penToolMode = inkToolMode;

        penSizeLarge.setSelected(false);
        penSizeMiddle.setSelected(true);
        penSizeSmall.setSelected(false);

        penBlue.setSelected(false);
        penRed.setSelected(true);
        penYellow.setSelected(false);
        penBlack.setSelected(false);
        penCurve.setSelected(true);
        penSquiggly.setSelected(false);
        penLine.setSelected(false);
        penEraser.setSelected(false);

        pdfViewControl.setToolHandler(null);
        SessionManager.getInstance().setAutoRefresh(true);
    }

    /**
     * Brings back the main bottom bar and switches auto refresh off. An exception from resetEmpty
     * is only logged, so the panel still closes.
     */
    public void exitAnnotMode() {
        bottomToolContainer.removeAllViews();
        bottomToolContainer.addView(bottomBar.getContentView());

        SessionManager.getInstance().setAutoRefresh(false);
        try {
            pdfViewControl.resetEmpty();
        } catch (Exception e) {
            Log.e("ReadActivity", "xiaomi3,android4.4,pepViewControl.resetEmpty()=error");
        }

    }

    public void showChapterList() {
        // Picking a chapter goes to that chapter's page index plus one; picking a page goes to
        // that page unchanged.
        ChapterListFragment chapterListFragment = new ChapterListFragment(bookId, chapterId, new ChapterListFragment.ChapterSelectListener() {
            @Override
            public void onChapterSelected(String chapterId) {
                int pageIndex = PageIndexHelper.getChapterPageIndex(chapterId);
                pdfViewControl.goToPage(pageIndex + 1);
                AnalyticsLogger.log("jx200054", chapterId);

            }

            @Override
            public void onPageSelected(int page) {
                pdfViewControl.goToPage(page);
            }
        });
        chapterListFragment.show(getSupportFragmentManager(), "chapter");
    }

    public void showResList() {
        // Reuses the fragment already registered under "resList" if there is one. Otherwise it
        // creates one for the current label summary, book and page.
        resListFragment = (ResListFragment) getSupportFragmentManager().findFragmentByTag("resList");
        if (resListFragment == null) {
            resListFragment = ResListFragment.newInstance(labelInfo.getSummary(), bookId, pdfViewControl.getCurrentPage());
        }
        resListFragment.show(getSupportFragmentManager(), "resList");
    }

    private void toggleAnnotVisibility() {
        // Flips the session flag, then applies the new value to the button's state, the button's
        // text and the page view together.
        SessionManager.getInstance().setShowAnnot(!SessionManager.getInstance().isShowAnnot());
        showAnnotItem.setSelected(SessionManager.getInstance().isShowAnnot());
        showAnnotItem.setText(getString(SessionManager.getInstance().isShowAnnot() ? R.string.pep_hide : R.string.pep_show));
        pdfViewControl.setAnnotVisible(SessionManager.getInstance().isShowAnnot(), SessionManager.resourceEnabled);
    }

    private void toggleDiyVisibility() {
        // Flips the diy flag and copies it into the static ScreenState field, then refreshes so
        // the pages are drawn with the new value.
        SessionManager.getInstance().setShowDiv(!SessionManager.getInstance().isShowDiv());
        showDiyItem.setSelected(SessionManager.getInstance().isShowDiv());
        showDiyItem.setText(getString(R.string.pep_hidediy));
        ScreenState.showDiy = SessionManager.getInstance().isShowDiv();
        pdfViewControl.refresh();
    }

    private void openSearch() {
        // Registers a listener that cancels the search in the page view when the search is
        // cancelled.
        pdfViewControl.addSearchCancelListener(new SearchCancelListener() {
            @Override
            public void onSearchCancel() {
                pdfViewControl.cancelSearch();
            }
        });

    }

    /**
     * Stores the label, loads the bookmarks, then sets layout mode and retryCount from the
     * orientation: portrait gives 1 and 2, landscape gives 4 and 1. Any other orientation leaves
     * both unchanged. onDocumentOpened reads these values after openDocument.
     */
    public void loadBook(String book, LabelInfo labelInfo) {
        this.labelInfo = labelInfo;
        MarkManager.getInstance(bookPageInfo).loadMarks(book);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            pdfViewControl.setLayoutMode(1);
            SessionManager.retryCount = 2;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            pdfViewControl.setLayoutMode(4);
            SessionManager.retryCount = 1;
        }
        DocumentSource documentSource = new DocumentSource();
        // The path is the session's getPub51Dir directory followed by "<book>/<book>.pdf". For
        // example, book "b1" opens "<dir>b1/b1.pdf".
        documentSource.setPath(SessionManager.getInstance().getPub51Dir() + book + "/" + book + ".pdf");
        documentSource.setName(book);
        // With no label given, a default label is built for the user's own annotations: the annot
        // path for the book, the user id as summary and the book id as subtitle.
        if (this.labelInfo == null) {
            this.labelInfo = new LabelInfo(SessionManager.getInstance().buildAnnotPath(book));
            this.labelInfo.setSummary(SessionManager.getInstance().getUserId());
            this.labelInfo.setSubtitle(book);
        }
        ReaderManager.getInstance().openDocument(documentSource);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void openRes(ContentInfo contentInfo) {
        // Opens the event's content at the position it carries, with this book's audio player.
        ResourceOpener.openPepContent(this, contentInfo.getContent(), bookId, audioPlayer, contentInfo.getPosition());
    }

    public void restoreAnnotVisibility() {
        // Only acts when annotations should be hidden, and then passes false.
        boolean isShown = SessionManager.getInstance().isShowAnnot();
        if (!isShown) {
            pdfViewControl.setAnnotVisible(isShown);
        }
    }

    public void animateBars(boolean shouldHide) {
        // Hiding leaves the bars visible during the slide, and the animation listeners set them to
        // GONE at the end. Showing makes them visible at once so the slide-in can be seen.
        if (shouldHide) {
            topToolContainer.startAnimation(hideTopAnim);
            bottomToolContainer.startAnimation(hideBottomAnim);
        } else {
            topToolContainer.startAnimation(showTopAnim);
            topBar.getContentView().setVisibility(View.VISIBLE);
            bottomToolContainer.startAnimation(showBottomAnim);
            bottomBar.getContentView().setVisibility(View.VISIBLE);
        }
    }

    public boolean isTopBarVisible() {
        // The top bar's visibility is taken as the state of both bars.
        return topBar.getContentView().getVisibility() == View.VISIBLE;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceive(HotArea hotArea) {
        RectF rectF = hotArea.getBounds();
        // The hot area's label is parsed as PepContent JSON. Index 2 shows the content at the
        // area's bounds and logs its id, index 3 shows it without bounds, and any other index is
        // ignored.
        PepContent resource = GsonHelper.getInstance().fromJson(hotArea.getLabel(), PepContent.class);
        if (hotArea.getIndex() == 2) {
            ((ReadContract.ReaderView) getPresenter()).showContentInArea(resource, rectF);
            AnalyticsLogger.log("jx200065", resource.getId());
        } else if (hotArea.getIndex() == 3) {
            ((ReadContract.ReaderView) getPresenter()).showContent(resource);
        }
    }

    private void saveAnnotFile() {
        // The path is the resource cache directory, then the book's annot path, then
        // "<bookId>.fdf". Any earlier file is deleted first, so the export starts from an empty
        // file. The four annotation type values are passed on to the export call.
        String annotFile = SessionManager.getInstance().getResourceCacheDir() + SessionManager.getInstance().buildAnnotPath(bookId) + bookId + ".fdf";
        File file = new File(annotFile);
        if (file.exists()) file.delete();
        pdfViewControl.exportAnnots(annotFile, AnnotType.Link.getValue(), AnnotType.Screen.getValue(), AnnotType.Stamp.getValue(), AnnotType.Popup.getValue());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void SubEvent(LabelInfo labelInfo) {
        // Events with an empty title are ignored. Otherwise, unsaved changes on the current label
        // are saved if it belongs to the user before the new label replaces it.
        if (!EmptyUtil.isEmpty(labelInfo.getTitle())) {
            if (labelInfo == null || this.labelInfo.getSummary().equals(SessionManager.getInstance().getUserId())) {
                if (pdfViewControl.isDirty()) {
                    saveAnnotFile();
                }
            }
            showLoading(getString(R.string.pep_res_loading), true);
            this.labelInfo = labelInfo;
            // For another user's label, a sync session holding an FDF task and a resource download
            // task is submitted instead of reopening the book. For the user's own label, the book
            // is reopened with the new label.
            if (!SessionManager.getInstance().isCurrentUser(labelInfo.getSummary())) {
                SyncSession syncSession = new SyncSession(bookId, 5, false);
                syncSession.addTask(new FdfSyncTask(bookId));
                syncSession.addTask(new ResourceSubDownTask(labelInfo.getSummary(), labelInfo.getSubtitle()));
                DownloadManager.getInstance().submit(syncSession);
            } else if (pdfViewControl != null) {
                loadBook(bookId, labelInfo);
            }
            // A count of 1 hides the bookmark, sync, search, note, highlighter, ink and chapter
            // buttons; any other count shows them again.
            if (1 == labelInfo.getCount()) {
                bookmarkItem.getContentView().setVisibility(View.GONE);
                syncItem.getContentView().setVisibility(View.GONE);
                searchItem.getContentView().setVisibility(View.GONE);
                noteItem.getContentView().setVisibility(View.GONE);
                lightItem.getContentView().setVisibility(View.GONE);
                inkItem.getContentView().setVisibility(View.GONE);
                chapterListItem.getContentView().setVisibility(View.GONE);
            } else {
                bookmarkItem.getContentView().setVisibility(View.VISIBLE);
                syncItem.getContentView().setVisibility(View.VISIBLE);
                searchItem.getContentView().setVisibility(View.VISIBLE);
                noteItem.getContentView().setVisibility(View.VISIBLE);
                lightItem.getContentView().setVisibility(View.VISIBLE);
                inkItem.getContentView().setVisibility(View.VISIBLE);
                chapterListItem.getContentView().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Synchronized on the activity. It resets the page view and hands the page text to the
     * presenter, saves the user's own dirty annotations, then shows the update tip only when a
     * label exists and it is the user's own.
     */
    public synchronized void syncAnnots() {
        pdfViewControl.resetEmpty();
        ((ReadContract.ReaderView) getPresenter()).setPageText(pdfViewControl.getCurrentPage(), bookId);
        if (labelInfo == null || labelInfo.getSummary().equals(SessionManager.getInstance().getUserId())) {
            if (pdfViewControl.isDirty()) {
                saveAnnotFile();
            }
        }
        if (labelInfo != null && labelInfo.getSummary().equals(SessionManager.getInstance().getUserId())) {
            ((ReadContract.ReaderView) getPresenter()).showUpdateTip(labelInfo.getSummary(), bookId);
        }

    }

    @Subscribe
    public void openRes(EditResEvent event) {
        ResourceOpener.openAnnotResource(this, event.getAnnot(), bookId, audioPlayer, event.getPdfViewCtrl());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ShowNoteViewEvent(PointIndex pointIndex) {
        // The first and last pages are excluded: with 100 pages, only indexes 1 to 98 accept a
        // note. On any other page a toast is shown, auto refresh is switched off and the page view
        // is reset.
        if (pointIndex.index > 0 && pointIndex.index < pdfViewControl.getPageCount() - 1) {
            NoteEditDialog noteEditDialog = new NoteEditDialog(bookId, pointIndex.index);
            noteEditDialog.setListener(new NoteEditDialog.CancelListener() {
                @Override
                public void onCancel() {
                    pdfViewControl.resetEmpty();
                }
            });
            noteEditDialog.showNoteEditorWithText(this, "");
            // The point and page are kept for addNoteEvent, which places the note once the
            // resource arrives.
            notePoint = pointIndex.point;
            notePageIndex = pointIndex.index;
        } else {
            Toast.makeText(this, "该页面不能添加笔记", Toast.LENGTH_SHORT).show();
            SessionManager.getInstance().setAutoRefresh(false);
            pdfViewControl.resetEmpty();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addNoteEvent(ResourceWrapper resourceWrapper) {

        ResourceBean resource = resourceWrapper.getResource();
        PdfPageView pdfViewCtrl = (PdfPageView) ReaderManager.getInstance().getPageView();
        // The page rectangle is converted to device coordinates and then to page coordinates,
        // giving the bounds that clampPoint keeps the note inside.
        Rect rect1 = pdfViewCtrl.getPageRect(notePageIndex);
        RectF rectF = new RectF(rect1.left, rect1.top, rect1.right, rect1.bottom);
        pdfViewCtrl.toDevice(rectF, rectF, notePageIndex);
        pdfViewCtrl.toPage(rectF, rectF, notePageIndex);

        try {
            PDFPage page = pdfViewCtrl.getPdfPage(notePageIndex);
            int count = page.getAnnotCount();
            // Only pages that already have annotations move the point. It is converted, clamped
            // into the page bounds, moved off any overlapping annotation rectangle, then snapped
            // and finished. On a page with no annotations the stored point is used as it is.
            if (count > 0) {
                pdfViewCtrl.toPagePoint(notePoint, notePoint, notePageIndex);
                pdfViewCtrl.toDevicePoint(notePoint, notePoint, notePageIndex);
                notePoint = AnnotRectUtil.clampPoint(rectF, notePoint);
                RectF rect = AnnotRectUtil.findAnnotRect(notePoint, page, count);
                if (rect != null) {
                    notePoint = AnnotRectUtil.adjustRect(rect, page, rectF, 0);
                }
                pdfViewCtrl.snapPoint(notePoint, notePoint, notePageIndex);
                pdfViewCtrl.finishPoint(notePoint, notePoint, notePageIndex);
            }
        } catch (PDFException e) {
            // A PDF error is only printed, and the annotation is still created at whatever point
            // had been reached.
            e.printStackTrace();
        }

        // The created annotation's tree path is encoded together with the page text into the
        // resource's ori_tree_pos before the resource is stored. The page view is reset after
        // that.
        AnnotData item = pdfViewCtrl.createAnnot(notePageIndex, notePoint, NoteManager.getInstance().buildContentJson(resource, bookPageInfo), ResourceOpener.getResourceTypeCode(resource));
        resource.setOri_tree_pos(ResourceOpener.buildRectString(((ReadContract.ReaderView) getPresenter()).getPageText(item.getPageIndex()), TreePosition.encode(item.getTreePath())));
        BookDatabase.getInstance().upsertResource(resource);
        pdfViewCtrl.resetEmpty();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void TransEvent(IndexState indexState) {
        // Events for another book are ignored. Index 2 shows the loading dialog and reopens the
        // book with the current label; index 3 only shows the syncing message.
        if (!bookId.equals(indexState.label)) {
            return;
        }
        if (indexState.getIndex() == 2) {
            showLoading(getString(R.string.pep_book_loading), false);
            if (pdfViewControl != null) {
                loadBook(bookId, labelInfo);
            }
        } else if (indexState.getIndex() == 3) {
            showLoading(getString(R.string.pep_syning), false);
        }
    }

    void initAnimations() {
        // The four sets are created only on the first call. Each set then receives one 300 ms
        // translate and a listener.
        if (showTopAnim == null) {
            showTopAnim = new AnimationSet(true);
            hideTopAnim = new AnimationSet(true);
            showBottomAnim = new AnimationSet(true);
            hideBottomAnim = new AnimationSet(true);
        }
        // The top bar slides in from one own height above (-1) to its place; the bottom bar slides
        // in from one height below (+1).
        TranslateAnimation showTopTranslate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0f);
        showTopTranslate.setDuration(300);
        showTopAnim.addAnimation(showTopTranslate);
        showTopAnim.setDuration(300);

        TranslateAnimation hideTopTranslate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1);
        hideTopTranslate.setDuration(300);
        hideTopAnim.addAnimation(hideTopTranslate);
        hideTopAnim.setDuration(300);

        TranslateAnimation showBottomTranslate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0f);
        showBottomTranslate.setDuration(300);
        showBottomAnim.addAnimation(showBottomTranslate);
        showBottomAnim.setDuration(300);

        TranslateAnimation hideBottomTranslate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1);
        hideBottomTranslate.setDuration(300);
        hideBottomAnim.addAnimation(hideBottomTranslate);
        hideBottomAnim.setDuration(300);

        showTopAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                topBar.getContentView().setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        showBottomAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bottomBar.getContentView().setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        hideTopAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding the top bar also resets the page view, if it still exists.
                topBar.getContentView().setVisibility(View.GONE);
                if (pdfViewControl != null) {
                    pdfViewControl.resetEmpty();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        hideBottomAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bottomBar.getContentView().setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    /**
     * A field initialiser, so it exists before initViews registers it with the page view.
     */
    TapGestureListener gestureListener = new TapGestureListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A single tap toggles the pen panel's visibility and shows or hides the bars. It
            // returns false, so the tap is not consumed.
            if (penEditView.getVisibility() == View.VISIBLE) {
                penEditView.setVisibility(View.GONE);
            } else {
                penEditView.setVisibility(View.VISIBLE);
            }

            animateBars(topBar.getContentView().getVisibility() == View.VISIBLE);
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    };

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        NBSActionInstrumentation.onKeyDownAction(i, this.getClass().getName());
        // The page view gets the key first; only keys it does not handle reach the activity.
        if (pdfViewControl != null && pdfViewControl.handleKeyDown(this, i, keyEvent)) {
            return true;
        }
        return super.onKeyDown(i, keyEvent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.pep_act_read;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (audioPlayer != null) {
            // Audio stops whenever the activity leaves the foreground.
            audioPlayer.stopPlayback();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        ((ReadContract.ReaderView) getPresenter()).refreshView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int i;
        int orientation = newConfig.orientation;
        // Uses the same values as loadBook: portrait gives layout 1 and retryCount 2. Every other
        // orientation takes the landscape branch with layout 4 and retryCount 1. i, 1 or 2, is
        // passed to the popup's showDelayed.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            pdfViewControl.setLayoutMode(1);
            SessionManager.retryCount = 2;
            AnalyticsLogger.log("jx200049", "点击[当双页模式切换] 单页模式开始");
            i = 1;
        } else {
            pdfViewControl.setLayoutMode(4);
            SessionManager.retryCount = 1;
            AnalyticsLogger.log("jx200050", "点击[当双页模式切换] 双页模式开始");
            i = 2;
        }
        // An open annotation popup is shown again on its page for the new layout. A failure to
        // read the page index is only printed.
        if (AnnotPopup.getInstance().annot != null) {
            try {
                int index = AnnotPopup.getInstance().annot.getPage().getIndex();
                AnnotPopup.getInstance().showDelayed(this, index, i);
            } catch (PDFException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onDestroy() {
        // The presenter refresh runs only while the page view exists. releaseResources and
        // hideLoading always run, and with no page view the method returns straight after
        // super.onDestroy. Otherwise the audio player is released, the page view reference is
        // cleared, the reader is closed, the read cache is cleared, and EventBus unregistration
        // comes last.
        if (pdfViewControl != null) {
            ((ReadContract.ReaderView) getPresenter()).refreshView();
        }

        releaseResources();
        hideLoading();
        if (pdfViewControl == null) {
            super.onDestroy();
            return;
        }

        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }

        pdfViewControl = null;
        ReaderManager.getInstance().close();

        ReadCacheManager.getInstance().clear();

        super.onDestroy();
        EventBus.getDefault().unregister(this);

    }

    @Subscribe
    public void openRes(PepContent pepContent) {
        // Flag 1 opens the content at the current page, flag 2 has the presenter show it, and any
        // other flag hands it to onContentLoaded.
        if (pepContent.flag == 1) {
            ResourceOpener.openPepContent(this, pepContent, bookId, audioPlayer, pdfViewControl.getCurrentPage());
        } else if (pepContent.flag == 2) {
            ((ReadContract.ReaderView) getPresenter()).showContent(pepContent);
        } else {
            ((ReadContract.ReaderView) getPresenter()).onContentLoaded(pepContent);
        }
    }

    public void addAnnotFromResource(PointF point, String resourceBeanJson) {
        // The resource JSON is parsed and turned into catalog annotation data. An annotation is
        // created at the point with that content and the resource's type code, and the result goes
        // to the presenter.
        ResourceBean resource = GsonHelper.getInstance().fromJson(resourceBeanJson, ResourceBean.class);
        AnnotData annotData = NoteManager.getInstance().toCatalogItem(resource, bookId, bookPageInfo);
        AnnotData cloneData = pdfViewControl.createAnnot(point, annotData.getContent(), ResourceOpener.getResourceTypeCode(resource));
        ((ReadContract.ReaderView) getPresenter()).showResource(resource, cloneData);
    }

    public void setPresenter(ViewContracts.CompletionCallback completionCallback) {
        // The cast means any CompletionCallback other than a ReadPresenter fails with
        // ClassCastException.
        presenter = (ReadPresenter) completionCallback;
    }

    @Override
    public void showResourceList(List<AnnotData> annots) {
        // For the user's own label, the FDF at the resource cache directory plus
        // "<title>/<subtitle>.fdf" is attached before the annotations are added. Clearing
        // secondaryDialog lets the next document open show its loading dialog.
        if (SessionManager.getInstance().getUserId().equals(labelInfo.getSummary())) {
            FdfDocument fdfDocument = new FdfDocument(SessionManager.getInstance().getResourceCacheDir() + labelInfo.getTitle() + "/" + labelInfo.getSubtitle() + ".fdf");
            pdfViewControl.addFdfDocument(fdfDocument);
        }
        pdfViewControl.addAnnots(annots);
        pdfViewControl.refresh();
        secondaryDialog = null;
        restoreAnnotVisibility();
        showEmpty();
    }

    @Override
    public void showPageInfo(BookPageInfo bookPageInfo) {
        // Stores the page info that MarkManager and NoteManager receive on later calls.
        this.bookPageInfo = bookPageInfo;
    }

    @Override
    public void closeActivity() {
        // Does nothing if the activity is already finishing.
        if (isFinishing()) {
            return;
        }
        finish();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        // Only a resource list fragment that has already been shown is asked to dismiss if it is
        // being dragged.
        if (resListFragment != null) {
            resListFragment.dismissIfDragging();
        }
        NBSAppInstrumentation.activityStartEndIns();
    }

    private void togglePagingMode() {
        // Switching on selects the button, turns auto refresh off, enables logging and resets the
        // paging module. Switching off deselects the button and reverses both session settings.
        if (!pagingEnabled) {
            pagingItem.setSelected(true);
            SessionManager.getInstance().setAutoRefresh(false);
            SessionManager.getInstance().setLogEnabled(true);
            screenHandler.reset();
        } else {
            pagingItem.setSelected(false);
            SessionManager.getInstance().setAutoRefresh(true);
            SessionManager.getInstance().setLogEnabled(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strings, int[] ints) {
        super.onRequestPermissionsResult(i, strings, ints);
        // Passes the permission result to each non-null fragment. A null fragment list ends the
        // method early.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList == null) {
            return;
        }
        for (Fragment fragment : fragmentList) {
            if (fragment != null) {
                fragment.onRequestPermissionsResult(i, strings, ints);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setLogin(TextValue textValue) {
        // Any TextValue event finishes the activity.
        finish();
    }

    public BookBean getBookBean() {
        // Casts the base class's data to BookBean.
        return (BookBean) data;
    }

    public void releaseResources() {
    }

    @Override
    protected void onPreCreate(Bundle savedInstanceState) {
    }

    @Override
    protected void onDataReady() {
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
    protected void bindViews() {
    }

    @Override
    public CustomDialogView createTitleBar() {
        // The title bar, loading view and empty view factories all return null.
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
}
