/*
 * Runs the phone reading screen for one book: it reads the book id, target page and book type from
 * the launching intent, builds the top and bottom toolbars from a parsed configuration, sets up
 * the PDF reader with its handlers and listeners, and then opens the book file. Opening is
 * asynchronous: openBook hands a DocumentSource to the reader manager, and the onDocumentOpened
 * callback then picks the start page, syncs the bookmark button and installs the content filter.
 * The pen, highlight, note and eraser tools share toolMode, toolColor and toolThickness, and they
 * swap the bottom container between the normal bar and two edit panels. EventBus subscribers
 * handle hot-area taps, resource switches, note placement and sync state, and whether the owner of
 * currentRes is the current user decides if annotations are written to the local FDF file.
 */
package com.dorlavio.szjc.sdk.read.activity;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltero.sdk.PDFException;
import com.zaltero.sdk.pdf.PDFPage;
import com.zaltero.uiextensions.ToolHandler;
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
import com.zaltero.uiextensions.utils.AppDisplay;
import com.zaltero.uiextensions.utils.AppResource;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.SzjcSdk;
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
import com.dorlavio.szjc.sdk.player.AudioPlayerView;
import com.dorlavio.szjc.sdk.read.bean.BookPageInfo;
import com.dorlavio.szjc.sdk.read.bean.EditResEvent;
import com.dorlavio.szjc.sdk.read.dia.TransListDia;
import com.dorlavio.szjc.sdk.read.fragment.ChapterListFragment;
import com.dorlavio.szjc.sdk.read.fragment.ResListFragment;
import com.dorlavio.szjc.sdk.read.handler.NoteEditDialog;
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
import com.dorlavio.szjc.sdk.read.utils.DragFloatActionButton;
import com.dorlavio.szjc.sdk.read.utils.NoteManager;
import com.dorlavio.szjc.sdk.read.utils.PageIndexHelper;
import com.dorlavio.szjc.sdk.read.utils.ReadCacheManager;
import com.dorlavio.szjc.sdk.read.utils.ReadLayoutUtil;
import com.dorlavio.szjc.sdk.read.utils.TabletChecker;
import com.dorlavio.szjc.sdk.read.view.FloatMenuPopup;
import com.dorlavio.szjc.sdk.read.view.MoreMenuPopup;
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
import com.velvalix.frame.analytics.AnalyticsLogger;
import com.velvalix.frame.json.GsonHelper;
import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.thread.ThreadPoolManager;
import com.velvalix.frame.pdf.ReaderManager;
import com.velvalix.frame.pdf.listener.ContentFilter;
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

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the presenter's BookListView (showResourceList, showPageInfo, closeReader) and as the
 * reader's ReaderListener. Every presenter call in this class casts getPresenter() to
 * ReadContract.ReaderView, so the presenter built in createPresenter3 must implement that
 * interface.
 */
@NBSInstrumented
public class ReadActivityPhone extends BasePepActivity<BookBean, ViewContracts.CompletionCallback> implements ReadContract.BookListView, ReaderListener {

    /**
     * Mode codes kept in toolMode. applyPenSettings compares toolMode against lineMode and inkMode
     * to choose which tool receives the current color and thickness; squigglyMode matches neither
     * branch, so color or size clicks in squiggly mode only update the stored fields.
     */
    private static int lineMode = 1;

    private static int inkMode = 2;

    private static int squigglyMode = 3;

    /**
     * Static, so the value is shared by every instance of this activity and outlives any one of
     * them. The paging item's click handler calls togglePaging and then resets this flag to false
     * only while it is true.
     */
    private static boolean pagingEnabled = false;

    /**
     * 红色笔读书区域
     */
    public ImageView penRed;
    /**
     * 蓝色笔读书区域
     */
    public ImageView penBlue;
    /**
     * 黄色笔读书区域
     */
    public ImageView penYellow;
    /**
     * 黑笔读书区域
     */
    public ImageView penBlack;
    /**
     * 直线
     */
    public ImageView penLine;
    /**
     * 曲线
     */
    public ImageView penCurve;

    /**
     * Squiggly button in the pen panel; selecting it hides the three size buttons, because the
     * squiggly tool is given only a color and an opacity.
     */
    public ImageView penSquiggly;

    /**
     * Pen panel eraser; selecting it clears every other pen selection and switches the reader to
     * the eraser tool without changing toolMode.
     */
    public ImageView penEraser;
    /**
     * 笔的细
     */
    public ImageView penSmall;
    /**
     * 笔的中等
     */
    public ImageView penMiddle;
    /**
     * 笔的较粗
     */
    public ImageView penLarge;
    /**
     * 笔清空
     */
    public ImageView penClear;

    /**
     * 画笔选中工具的颜色
     */
    public ImageView highlightRed, highlightBlue, highlightYellow, highlightBlack;
    /**
     * Highlight panel eraser; it deselects the four highlight colors and switches the reader to
     * the eraser tool.
     */
    public ImageView highlightEraser;
    /**
     * Highlight panel clear button; it exits the current tool, resets the pen panel state and asks
     * the reader to redraw its annotations.
     */
    public ImageView highlightClear;

    /**
     * Finish buttons of the pen and highlight panels; both call exitEditMode to put the normal
     * bottom bar back.
     */
    private View penFinishView;
    private View highlightFinishView;
    /**
     * Ink handler fetched in enterHighlightMode before any highlight color listener is attached,
     * which setInkColor relies on, since it dereferences this field.
     */
    private InkToolHandler highlightTool;
    /**
     * Fetched lazily the first time the squiggly button is pressed, then reused on later presses.
     */
    private SquigglyToolHandler squigglyTool;
    /**
     * Fetched lazily on the first line button press. applyPenSettings only touches it when
     * toolMode equals lineMode, which is set in that same click handler, so it is never used
     * before assignment.
     */
    private LineToolHandler lineTool;
    /**
     * Ink handler for the pen panel, taken from the same getToolHandler(ToolType.Ink) call that
     * highlightTool uses; enterPenMode assigns it and the curve button refetches it only if it is
     * still null.
     */
    private InkToolHandler penTool;
    /**
     * Color and thickness shared by the ink and line tools; the squiggly tool reads only the
     * color. Color buttons set toolColor and size buttons set toolThickness to 2, 4 or 8 before
     * applyPenSettings pushes them to the active tool.
     */
    private int toolColor;
    private int toolThickness;
    /**
     * Resource set currently shown on the book. Its getSummary value is compared with the current
     * user id to decide ownership: only an owned set has its annotations saved, and only then does
     * refreshBook show the update tip. openBook and SubEvent replace it.
     */
    private LabelInfo currentRes;
    /**
     * Tap point and page index stored by ShowNoteViewEvent and read later by addNoteEvent, so a
     * note can only be placed after the note dialog event has set them.
     */
    private PointF notePoint;
    private int noteIndex;
    /**
     * Parsed from the configuration file in initViews; its flags decide which toolbar items are
     * created in initTopBar and initBottomBar.
     */
    private ConfigBean config;
    /**
     * Kept so onStart can ask the fragment to dismiss itself while a drag is in progress;
     * showResList reuses a fragment already registered under the "resList" tag.
     */
    private ResListFragment resListFragment;

    private DragFloatActionButton floatButton;

    /**
     * Audio player overlay created in initReader, handed to ResourceOpener when content is opened,
     * paused in onPause and released in onDestroy.
     */
    public AudioPlayerView audioPlayer;
    /**
     * Page requested by the intent extra "page", or -1 when none was given. A value other than -1
     * turns on the page-range clamp in onPageChanged.
     */
    int targetPage;
    /**
     * Reader index that the presenter maps targetPage to in onDocumentOpened; it is the centre of
     * the window that onPageChanged keeps the reader inside.
     */
    int currentPage;
    private SlidingPdfView pdfView;
    /**
     * Reader view obtained from ReaderManager after it is bound to pdfView; onDestroy sets it to
     * null, and the back, key and animation handlers check for null before using it.
     */
    private PdfPageView pdfReader;
    private String bookId;
    /**
     * Book type from the intent, 0 when absent. Type 1 shows the search item in the top bar
     * instead of the more-menu item, and only type 0 adds the resource list item to the bottom
     * bar.
     */
    private int bookType;
    /**
     * Containers for the two toolbars. The bottom container holds either bottomBar's view or one
     * of the two edit panels, never more than one at a time, because each swap calls
     * removeAllViews first.
     */
    private FrameLayout topToolView;
    private FrameLayout bottomToolView;
    /**
     * Edit panels inflated once in bindViews2 and reattached to bottomToolView each time pen or
     * highlight mode is entered.
     */
    private View penEditView;
    private View highlightEditView;

    private BaseBarImpl topBar;
    private BaseBarImpl bottomBar;

    /**
     * Top bar items; searchItem, moreItem and refreshItem are only attached when the configuration
     * enables sync, but all are created, so SubEvent can change their visibility either way.
     */
    private IBaseItem refreshItem;
    private IBaseItem searchItem;
    private IBaseItem backItem;
    private IBaseItem titleItem;
    private IBaseItem moreItem;
    private IBaseItem translateItem;

    /**
     * Slide animations for showing and hiding the two toolbars, built once in initAnimations.
     * Their end listeners set the bars to GONE or VISIBLE.
     */
    private AnimationSet hideTopAnim;
    private AnimationSet showTopAnim;

    private AnimationSet showBottomAnim;
    private AnimationSet hideBottomAnim;
    /**
     * Page information delivered by the presenter through showPageInfo; it is passed to
     * MarkManager.getInstance and to NoteManager for building note content.
     */
    private BookPageInfo bookPageInfo;

    /**
     * Bottom bar items; each stays null unless its configuration flag is on, and pagingItem is
     * only created together with hideCustomItem.
     */
    public CircleItemImpl chapterListItem = null, resListItem = null, showAnnotItem = null, hideCustomItem = null, inkItem = null, highlightItem = null, noteItem = null, pagingItem = null;

    /**
     * 书签
     */
    public CircleItemImpl bookmarkItem = null;

    /**
     * Half-width of the navigation window around currentPage used by onPageChanged when a target
     * page was given.
     */
    private int pageRange = 6;
    /**
     * Current pen tool mode; 0 until enterPenMode sets it to inkMode.
     */
    private int toolMode = 0;

    /**
     * Grows by every content string isHtmlPage receives, whether or not it parsed.
     */
    private String loadedHtml = "";

    /**
     * Tap listener given to the reader. Every callback returns false, so the gestures are not
     * consumed here.
     */
    TapGestureListener gestureListener = new TapGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            // Passes true while the top bar is visible, which makes toggleToolbars hide both bars;
            // otherwise it shows them.
            toggleToolbars(topBar.getContentView().getVisibility() == View.VISIBLE);
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
            return false;
        }
    };

    /**
     * Builds the presenter through createPresenter3, which also stores it in the inherited
     * presenter field.
     */
    @Override
    public ViewContracts.CompletionCallback createPresenter() {
        return createPresenter3();
    }

    /**
     * System UI is hidden before the superclass creates the content view, and this activity
     * registers on the default EventBus after super.onCreate, so the subscriber methods below only
     * receive events from then until the unregister in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        hideSystemUi();
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void onPreCreate(Bundle savedInstanceState) {

    }

    /**
     * Sets up the screen in a fixed order: intent extras, configuration, session flags, views, the
     * two bars, the reader, the animations and finally the book. The bars need config and the
     * bound views, and openBook needs pdfReader from initReader.
     */
    @Override
    public void initViews(Bundle savedInstanceState) {
        bookId = getIntent().getStringExtra("bookid");
        // A missing "page" extra yields -1, which disables the page-range clamp; a missing
        // "bookType" yields 0.
        targetPage = getIntent().getIntExtra("page", -1);
        bookType = getIntent().getIntExtra("bookType", 0);
        String config2 = ConfigFileUtil.readConfig(this);
        // The configuration file content is parsed into ConfigBean; the toolbar builders
        // dereference config, so a parse that yields null would fail there.
        config = GsonHelper.getInstance().fromJson(config2, ConfigBean.class);
        // Resets both display flags so every opening starts with annotations and custom areas
        // hidden; the annotation item label and both items' selected state are read from these
        // flags while the bottom bar is built.
        SessionManager.getInstance().setShowAnnot(false);
        SessionManager.getInstance().setShowDiv(false);
        // Must come before initTopBar and initBottomBar, which attach their views to the
        // containers and attach a listener to floatButton, all found here.
        bindViews2();
        initTopBar();
        initBottomBar();

        ((ReadContract.ReaderView) getPresenter()).showToast(bookId);

        // Creates pdfReader; the openBook call below depends on it.
        initReader();
        initAnimations();

        //初始化数据
        openBook(this.bookId, null);
    }

    /**
     * 初始化读书部分
     */
    private void initReader() {
        // Binds the reader manager to pdfView and keeps its reader, then wires this activity as
        // reader listener and the tap listener that toggles the toolbars.
        ReaderManager.getInstance().init(this, pdfView);
        pdfReader = (PdfPageView) ReaderManager.getInstance().getReader();
        pdfReader.setReaderListener(this);
        pdfReader.setTapListener(gestureListener);

        // Enables each reader module by its name string; the handlers added next are this SDK's
        // own extensions on top of those modules.
        pdfReader.enableModule("Stamp Module");
        pdfReader.enableModule("PDFImage Module");
        pdfReader.enableModule("Note Module");
        pdfReader.enableModule("Page Navigation Module");
        pdfReader.enableModule("TextSelect Module");
        pdfReader.enableModule("Search Module");

        pdfReader.addHandler(new TextSelectHandler(this, pdfView));
        pdfReader.addHandler(new ScreenHandler(this));
        pdfReader.addHandler(new AnnotHandler(this, pdfView));
        pdfReader.addHandler(new PageNavHandler(this));
        // Mirrors the session's custom-area flag into ScreenState, which is false at this point
        // because initViews just reset it.
        ScreenState.showDiv = SessionManager.getInstance().isShowDiv();

        // Only onPageChanged does work; the other page callbacks are left empty.
        PageChangeListener pageChangeListener = new PageChangeListener() {
            @Override
            public void onPagesWillRemove(int[] pages) {
            }

            @Override
            public void onPagesRemoved(boolean success, int[] pages) {
            }

            @Override
            public void onPagesWillInsert(int start, int[] pages) {
            }

            @Override
            public void onPagesInserted(boolean success, int start, int[] pages) {
            }

            @Override
            public void onPageWillMove(int start, int dest) {
            }

            @Override
            public void onPageMoved(boolean success, int start, int dest) {
            }

            @Override
            public void onPagesWillRotate(int[] pages, int rotation) {
            }

            @Override
            public void onPagesRotated(boolean success, int[] pages, int rotation) {
            }

            @Override
            public void onPageChanged(int oldPageIndex, int currentPageIndex) {
                // When a target page was given, the reader is pulled back inside a window around
                // currentPage. With currentPage 10 and pageRange 6 in layout mode 1, moving to
                // page 17 jumps back to 15 and moving to 3 jumps to 5.
                if (targetPage != -1) {
                    if (pdfReader.getLayoutMode() == 1) {
                        if (currentPageIndex > currentPage + pageRange - 1) {
                            pdfReader.gotoPage(currentPage + pageRange - 1);
                        }
                        if (currentPageIndex < currentPage - pageRange + 1) {
                            pdfReader.gotoPage(currentPage - pageRange + 1);
                        }
                    } else {
                        // In other layout modes the lower bound depends on parity: for odd
                        // currentPage 11 the window is 6 to 16, for even currentPage 10 it is 4 to
                        // 15, one page wider at the bottom.
                        if (currentPage % 2 != 0) {
                            if (currentPageIndex > currentPage + pageRange - 1) {
                                pdfReader.gotoPage(currentPage + pageRange - 1);
                            } else if (currentPageIndex < currentPage - pageRange + 1) {
                                pdfReader.gotoPage(currentPage - pageRange + 1);
                            }
                        } else {
                            if (currentPageIndex > currentPage + pageRange - 1) {
                                pdfReader.gotoPage(currentPage + pageRange - 1);
                            } else if (currentPageIndex < currentPage - pageRange) {
                                pdfReader.gotoPage(currentPage - pageRange);
                            }
                        }
                    }
                }
                // Keeps the bookmark button in step with the page now shown, whether or not a
                // clamp jump happened.
                if (MarkManager.getInstance(bookPageInfo).isMarked(currentPageIndex)) {
                    bookmarkItem.setSelected(true);
                } else {
                    bookmarkItem.setSelected(false);
                }
            }

            @Override
            public void onPageJumped() {
            }

            @Override
            public void onPageVisible(int pageIndex) {
            }

            @Override
            public void onPageInvisible(int pageIndex) {

            }
        };
        pdfReader.addPageChangeListener(pageChangeListener);

        // Reacts to document lifecycle events from the reader manager; only opening and the
        // pre-save step do work.
        PdfEventListener pdfListener = new PdfEventListener() {
            @Override
            public void onDocumentOpened(DocumentSource source) {
                // Applies the current annotation visibility and the static resource flag as soon
                // as the document exists.
                pdfReader.applyAnnotVisibility(SessionManager.getInstance().isShowAnnot(), SessionManager.resourceEnabled);
                // Shows the loading view unless a secondary dialog is already present;
                // showResourceList later clears that field and calls showEmpty.
                if (secondaryDialog == null) {
                    showLoading(getString(R.string.pep_book_loading), false);
                }
                int pageIndex;

                //设置当前页面
                if (targetPage != -1) {
                    // The requested page number is mapped by the presenter to a reader index and
                    // remembered as currentPage, the centre used by the clamp in onPageChanged.
                    currentPage = ((ReadContract.ReaderView) getPresenter()).getPageIndex(targetPage);
                    pageIndex = currentPage;
                } else {
                    // Without a target page, resumes from the last page recorded for this book and
                    // user in the book database.
                    pageIndex = BookDatabase.getInstance().getLastReadPage(bookId, SessionManager.getInstance().getUserId());
                }
                // A non-positive index, such as a 0 from the database, opens page 1 instead.
                if (pageIndex <= 0) {
                    pdfReader.gotoPage(1);
                } else {
                    pdfReader.gotoPage(pageIndex);
                }
                if (MarkManager.getInstance(bookPageInfo).isMarked(pdfReader.getCurrentPage())) {
                    bookmarkItem.setSelected(true);
                } else {
                    bookmarkItem.setSelected(false);
                }
                // The content filter is installed only after the document has opened, on a
                // background pool.
                setupContentFilter();

            }

            // Before the reader saves, annotations are written to the FDF file when the current
            // resource set belongs to the user (or none is set) and the save reports success; the
            // page text of the current page is handed to the presenter either way.
            @Override
            public void onDocumentWillSave(boolean success) {
                showLoading(getString(R.string.pep_saveing), false);
                if ((currentRes == null || currentRes.getSummary().equals(SessionManager.getInstance().getUserId())) && success) {
                    saveAnnotations();
                }
                ((ReadContract.ReaderView) getPresenter()).setPageText(pdfReader.getCurrentPage(), bookId);
            }

            @Override
            public void onDocumentSaved(DocumentSource source, String errorCode) {
            }

            @Override
            public void onDocumentClosed(DocumentSource source) {
            }
        };
        // Registered on the reader manager so the callbacks above fire for documents opened
        // through openDocument in openBook.
        ReaderManager.getInstance().addPdfListener(pdfListener);
        audioPlayer = new AudioPlayerView(this);// 添加语音播放控件
        audioPlayer.init();
        RelativeLayout.LayoutParams audioParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The audio player sits 70 dp above the bottom edge of the reader container, leaving room
        // for the bottom bar.
        audioParams.bottomMargin = ScreenUtil.getInstance().dp2px(70f);
        pdfView.addView(audioPlayer, audioParams);
        // ResourceOpener is added as a handler after the audio player exists, last of all
        // handlers.
        pdfReader.addHandler(new ResourceOpener());
    }

    /**
     * Runs on the second single-thread pool: installs a content filter that accepts only content
     * whose parsed file path ends in ".html", then asks the presenter to show a titled message for
     * the current resource owner and book. currentRes is always set by then, because openBook
     * fills it before opening the document.
     */
    private void setupContentFilter() {
        ThreadPoolManager.getSecondSinglePool().execute(new Runnable() {
            @Override
            public void run() {
                pdfReader.setContentFilter(new ContentFilter() {
                    @Override
                    public boolean accept(String s) {
                        return isHtmlPage(s);
                    }
                });

                ((ReadContract.ReaderView) getPresenter()).showTitledMessage(currentRes.getSummary(), bookId);
            }
        });

    }

    /**
     * Decides whether one content string from the reader points at an HTML page. An empty or null
     * string gives false; a string that fails to parse is still appended to loadedHtml and gives
     * false. For {"filepath":"u1/p3.html"} the result is true, for {"filepath":"a.mp3"} false.
     */
    private boolean isHtmlPage(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }

        // Every occurrence of the text null is replaced by two quote characters before parsing, so
        // a JSON null literal becomes an empty string value.
        content = content.replace("null", "\"\"");
        PepContent pepContent = null;
        try {
            pepContent = GsonHelper.getInstance().fromJson(content, PepContent.class);
            loadedHtml = loadedHtml + content;
        } catch (Exception e) {
            Log.e("ReadActivityPhoen", Integer.toString(pdfReader.getCurrentPage()));
            loadedHtml = loadedHtml + content;
        }

        // A parse that produced no object counts as not HTML.
        if (pepContent == null) {
            return false;
        }
        if (pepContent.getFilepath().endsWith(".html")) {
            return true;
        }

        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.pep_act_read;
    }

    /**
     * Creates the read presenter with this activity as its view and stores it through
     * setPresenter, so createPresenter and later getPresenter calls return the same object.
     */
    public ReadPresenter createPresenter3() {
        ReadPresenter presenter = new ReadPresenter(this);
        setPresenter(presenter);
        return presenter;
    }

    /**
     * Lays out the read view, finds the reader container and toolbar containers, and inflates the
     * two edit panels; every pen and highlight button is looked up inside its panel rather than in
     * the activity layout, because the panels are not attached yet.
     */
    private void bindViews2() {
        ReadLayoutUtil.bindLayout(this, (RelativeLayout) findViewById(R.id.readView));
        pdfView = (SlidingPdfView) findViewById(R.id.pdfViewCtrl);
        topToolView = (FrameLayout) findViewById(R.id.topToolView);
        bottomToolView = (FrameLayout) findViewById(R.id.bottomToolView);
        penEditView = View.inflate(this, R.layout.pen_edit_phone_pep, null);
        highlightEditView = View.inflate(this, R.layout.v_edit_pep, null);

        // The floating button is made visible here; its click listener is attached later in
        // initTopBar.
        floatButton = (DragFloatActionButton) findViewById(R.id.drag_float_action_button);
        floatButton.setVisibility(View.VISIBLE);

        penYellow = (ImageView) penEditView.findViewById(R.id.iv_pen_yellow);
        penBlue = (ImageView) penEditView.findViewById(R.id.iv_pen_blue);
        penRed = (ImageView) penEditView.findViewById(R.id.iv_pen_red);
        penBlack = (ImageView) penEditView.findViewById(R.id.iv_pen_black);
        penLine = (ImageView) penEditView.findViewById(R.id.iv_pen_line);
        penCurve = (ImageView) penEditView.findViewById(R.id.iv_pen_curve);
        penSmall = (ImageView) penEditView.findViewById(R.id.iv_pen_small);
        penMiddle = (ImageView) penEditView.findViewById(R.id.iv_pen_middle);
        penLarge = (ImageView) penEditView.findViewById(R.id.iv_pen_large);
        penEraser = (ImageView) penEditView.findViewById(R.id.iv_pen_eraser);
        penSquiggly = (ImageView) penEditView.findViewById(R.id.iv_pen_squlggly);
        penClear = (ImageView) penEditView.findViewById(R.id.iv_pen_clear);
        penFinishView = penEditView.findViewById(R.id.tv_pen_finish);

        highlightYellow = (ImageView) highlightEditView.findViewById(R.id.iv_light_yellow);
        highlightRed = (ImageView) highlightEditView.findViewById(R.id.iv_light_red);
        highlightBlue = (ImageView) highlightEditView.findViewById(R.id.iv_light_blue);
        highlightBlack = (ImageView) highlightEditView.findViewById(R.id.iv_light_black);
        highlightFinishView = highlightEditView.findViewById(R.id.tv_light_finish);
        highlightEraser = (ImageView) highlightEditView.findViewById(R.id.iv_light_eraser);
        highlightClear = (ImageView) highlightEditView.findViewById(R.id.iv_light_clear);
    }

    /**
     * Left empty; view binding happens in bindViews2, which initViews calls directly.
     */
    @Override
    protected void bindViews() {

    }

    /**
     * Builds the top bar and its items, attaches item listeners, starts loading the book title on
     * a background pool, and adds items according to the configuration and bookType. Also wires
     * the floating button's menu.
     */
    public void initTopBar() {
        topBar = new ReadToolBar(this);
        topBar.setInterceptTouch(false);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setBackgroundColor(getResources().getColor(R.color.ux_color_white));
        topBar.setItemSpace(1);
        // A theme color set on the SDK overrides the white background chosen just above;
        // parseColor expects a string such as "#3366FF".
        if (SzjcSdk.themeColor != null) {
            topBar.setBackgroundColor(Color.parseColor(SzjcSdk.themeColor));
        }
        topToolView.addView(topBar.getContentView());
        // Horizontal padding of 10 dp applied to several items below.
        int padding = CommonUtils.dp2px(10.0F);

        searchItem = new BaseItemImpl(getApplicationContext());
        searchItem.setTag(ToolbarItemConfig.ITEM_TOPBAR_SEARCH_TAG);
        searchItem.setImageResource(R.drawable.pep_search_gray);
        searchItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Installs the search cancel listener and then flips the toolbars, which hides
                // them when the top bar is visible.
                showSearch();
                toggleToolbars(topBar.getContentView().getVisibility() == View.VISIBLE);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        searchItem.getContentView().setPadding(padding, 0, padding, 0);

        translateItem = new BaseItemImpl(getApplicationContext());
        translateItem.setImageResource(R.drawable.trans_selecter_pep);
        translateItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                // Opens the translation list dialog for this book, tagged "Trans"; the more menu's
                // fourth entry opens the same dialog.
                TransListDia.newInstance(bookId).show(getSupportFragmentManager(), "Trans");
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        translateItem.getContentView().setPadding(0, 0, padding, 0);

        refreshItem = new BaseItemImpl(getApplicationContext());
        refreshItem.setTag(ToolbarItemConfig.ITEM_TOPBAR_SEARCH_TAG);
        refreshItem.setImageResource(R.drawable.pep_refresh);
        refreshItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Saves owned, modified annotations and may show the update tip; see refreshBook.
                refreshBook();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        refreshItem.getContentView().setPadding(0, 0, padding, 0);

        moreItem = new BaseItemImpl(getApplicationContext());
        moreItem.setTag(ToolbarItemConfig.ITEM_TOPBAR_MORE_TAG);
        moreItem.setImageResource(R.drawable.rd_bar_more_selector);
        moreItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // A new popup is created on every click and toggled against the more item's view
                // before its listener is set.
                final MoreMenuPopup moreMenuPopup = new MoreMenuPopup(ReadActivityPhone.this);
                moreMenuPopup.toggle(moreItem.getContentView());
                moreMenuPopup.setListener(new MoreMenuPopup.OnMenuItemSelectListener() {
                    @Override
                    public void onItemSelected(int pos) {
                        // Menu positions: 0 toggles the bookmark (refused with a warning when the
                        // reader has no pages), 1 refreshes, 2 opens search and flips the
                        // toolbars, 3 opens the translation list.
                        switch (pos) {
                            case 0:
                                if (pdfReader.getPageCount() == 0) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.pep_mark_warn), Toast.LENGTH_SHORT).show();
                                } else {
                                    toggleBookmark();
                                }
                                break;
                            case 1:
                                refreshBook();
                                break;
                            case 2:
                                showSearch();
                                toggleToolbars(topBar.getContentView().getVisibility() == View.VISIBLE);
                                break;
                            case 3:
                                TransListDia.newInstance(bookId).show(getSupportFragmentManager(), "Trans");
                                break;
                        }
                    }
                });
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        floatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                // Floating menu positions: 0 enters pen mode, 1 enters highlight mode, 2 toggles
                // annotation visibility, 3 toggles custom-area visibility.
                final FloatMenuPopup moreMenuPopup = new FloatMenuPopup(ReadActivityPhone.this);
                moreMenuPopup.showAtAnchor(floatButton);
                moreMenuPopup.setMenuListener(new FloatMenuPopup.FloatMenuListener() {
                    @Override
                    public void onItemSelected(int pos) {
                        switch (pos) {
                            case 0:
                                enterPenMode();
                                break;
                            case 1:
                                enterHighlightMode();
                                break;
                            case 2:
                                toggleAnnotVisibility();
                                break;
                            case 3:
                                toggleCustomVisibility();
                                break;
                        }
                    }

                });
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        moreItem.getContentView().setPadding(padding, 0, padding, 0);
        backItem = new BaseItemImpl(this);
        backItem.setImageResource(R.drawable.pep_back_gray);
        backItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Lets the reader handle back first while it exists; only without a reader does
                // the click finish the activity directly.
                if (pdfReader != null) {
                    pdfReader.handleBack();
                } else {
                    finish();
                }
                AnalyticsLogger.logEvent("jx200016", "点击[返回]开始");
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        backItem.getContentView().setPadding(CommonUtils.dp2px(5.0F), 0, CommonUtils.dp2px(20.0F), 0);
        // Reads the book name from the database off the main thread and posts the shortened text
        // back with runOnUiThread; the callback reads titleItem, which is assigned right after
        // this task is queued.
        ThreadPoolManager.getMixedPool().execute(new Runnable() {
            @Override
            public void run() {
                final String title = BookDatabase.getInstance().getBook(bookId).getName();
                final String name;
                // Names longer than 12 characters are cut to their first 12 plus "...", so a
                // 15-character name shows as 12 characters and an ellipsis.
                if (title.length() > 12) {
                    name = title.substring(0, 12) + "...";
                } else {
                    name = title;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        titleItem.setText(name);
                    }
                });
            }
        });
        titleItem = new BaseItemImpl(this);
        titleItem.setTextSize(CommonUtils.dp2px(6.0F));
        titleItem.setTextColor(getResources().getColor(R.color.black));

        // The title is always centred; the back item is added only when the configuration allows
        // it.
        topBar.addView(titleItem, BaseBar.TB_Position.Position_CENTER);
        if (config.isBack()) {
            topBar.addView(backItem, BaseBar.TB_Position.Position_LT);
        }
        // With sync enabled, type 1 books get the search item and other books get the more menu,
        // and both get the refresh item on the right.
        if (config.isSync()) {
            if (bookType == 1) {
                topBar.addView(searchItem, BaseBar.TB_Position.Position_RB);
            } else {
                topBar.addView(moreItem, BaseBar.TB_Position.Position_RB);
            }
            topBar.addView(refreshItem, BaseBar.TB_Position.Position_RB);
        }

    }

    /**
     * Removes the mark on the current page if one exists and deselects the button; otherwise opens
     * the bookmark dialog, which adds the mark only when confirmed. The analytics event is logged
     * in both cases.
     */
    public void toggleBookmark() {
        if (MarkManager.getInstance(bookPageInfo).isMarked(pdfReader.getCurrentPage())) {
            MarkManager.getInstance(bookPageInfo).deleteMark(pdfReader.getCurrentPage());
            bookmarkItem.setSelected(false);
        } else {
            showNoteDialog();
        }
        AnalyticsLogger.logEvent("jx200010", bookId);
    }

    /**
     * Builds a full-screen dialog with a single text field for a bookmark name. The confirm button
     * stays disabled until the trimmed text is non-empty, so a name of only spaces cannot be
     * saved.
     */
    private void showNoteDialog() {
        View view = View.inflate(this, R.layout.dia_note_edit, null);
        final TextView titleView = (TextView) view.findViewById(R.id.rd_note_dialog_edit_title);
        final EditText edit = (EditText) view.findViewById(R.id.edit_addmark);
        edit.setVisibility(View.VISIBLE);
        view.findViewById(R.id.rd_note_dialog_edit).setVisibility(View.GONE);
        Button cancelButton = (Button) view.findViewById(R.id.rd_note_dialog_edit_cancel);
        final Button confirmButton = (Button) view.findViewById(R.id.rd_note_dialog_edit_ok);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final Dialog dialog = new Dialog(this, R.style.rv_dialog_style);
        AppDisplay appDisplay = AppDisplay.getInstance(this);
        // The dialog width comes from the display helper's text-edit width; the height wraps the
        // content.
        dialog.setContentView(view, new ViewGroup.LayoutParams(appDisplay.getUITextEditDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dlg_title_bg_4circle_corner_white);
        titleView.setText("添加书签");

        // Starts disabled with the gray text color, matching the empty field.
        confirmButton.setEnabled(false);
        confirmButton.setTextColor(CommonUtils.getColorRes(R.color.pep_light_gray));
        edit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Re-evaluated on every change: typing "  a " enables confirm, deleting back
                    // to spaces disables it again.
                    if (!TextUtils.isEmpty(edit.getText().toString().trim())) {
                        confirmButton.setEnabled(true);
                        confirmButton.setTextColor(CommonUtils.getColorRes(R.color.dlg_bt_text_selector));
                    } else {
                        confirmButton.setEnabled(false);
                        confirmButton.setTextColor(CommonUtils.getColorRes(R.color.pep_light_gray));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    confirmButton.setEnabled(false);
                    confirmButton.setTextColor(CommonUtils.getColorRes(R.color.pep_light_gray));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                dialog.dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // The trimmed text becomes the mark name for the current page, after which the
                // bookmark button is selected and the dialog closed.
                String text = edit.getText().toString().trim();
                MarkManager.getInstance(bookPageInfo).addOrUpdateMark(pdfReader.getCurrentPage(), text, bookId);
                bookmarkItem.setSelected(true);
                dialog.dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        dialog.show();
    }

    /**
     * Builds the bottom bar from the configuration flags. Chapter list, note and bookmark items
     * are always added when created; resource list, ink, highlight, annotation and custom-area
     * items are added only on tablets through addItemOnPad.
     */
    public void initBottomBar() {
        bottomBar = new BottomBarImpl(getApplicationContext());
        // Wide spacing of 160 between bottom items.
        bottomBar.setItemSpace(160);
        bottomBar.setBackgroundColor(Color.WHITE);
        int rd_bg = R.drawable.rd_bar_circle_bg_selector;
        // The toolbar text height is read in pixels and converted to dp for each item's
        // setTextSize.
        int textSize = getResources().getDimensionPixelSize(R.dimen
                .ux_text_height_toolbar);
        int intervalValue = getResources().getDimensionPixelSize(R.dimen
                .ux_toolbar_button_icon_text_vert_interval);

        if (config.isChapterOrMarkList()) {
            chapterListItem = new CircleItemImpl(getApplicationContext());
            chapterListItem.setImageResource(R.drawable.ps_list_selecter_phone);
            chapterListItem.setText(AppResource.getString(this, R.string.rd_bar_panel));
            chapterListItem.setTextColorResource(R.drawable.ps_text_selecter);
            chapterListItem.setRelation(RelativeLayout.CENTER_IN_PARENT);
            chapterListItem.setCircleRes(rd_bg);
            chapterListItem.setInterval(intervalValue);
            chapterListItem.setTextSize(ScreenUtil.getInstance().px2dp(textSize));
            bottomBar.addView(chapterListItem, BaseBar.TB_Position.Position_CENTER);
            chapterListItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    AnalyticsLogger.logEvent("jx200053", bookId);
                    showChapterList();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }
        if (config.isResourceCatalog()) {
            resListItem = new CircleItemImpl(this);
            resListItem.setImageResource(R.drawable.ps_zy_selecter);
            resListItem.setText(AppResource.getString(this, R.string.rd_bar_reslist));
            resListItem.setTextColorResource(R.drawable.ps_text_selecter);
            resListItem.setRelation(RelativeLayout.CENTER_IN_PARENT);
            resListItem.setCircleRes(rd_bg);
            resListItem.setInterval(intervalValue);
            resListItem.setTextSize(ScreenUtil.getInstance().px2dp(textSize));
            // The resource list item is created whenever the catalog flag is on, but attached only
            // for type 0 books on tablets.
            if (bookType == 0) {
                addItemOnPad(bottomBar, resListItem);
            }
            resListItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    AnalyticsLogger.logEvent("jx200070", bookId);
                    showResList();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }

        if (config.isNote()) {
            noteItem = new CircleItemImpl(getApplicationContext());
            noteItem.setImageResource(R.drawable.ps_note_selecter_phone);
            noteItem.setText(AppResource.getString(this, R.string.rd_bar_note));
            noteItem.setTextColorResource(R.drawable.ps_text_selecter);
            noteItem.setRelation(RelativeLayout.CENTER_IN_PARENT);
            noteItem.setCircleRes(rd_bg);
            noteItem.setInterval(intervalValue);
            noteItem.setTextSize(ScreenUtil.getInstance().px2dp(textSize));
            bottomBar.addView(noteItem, BaseBar.TB_Position.Position_CENTER);
            noteItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    // Switches the reader to the note tool; the later tap on a page leads to the
                    // PointIndex event handled in ShowNoteViewEvent.
                    pdfReader.setToolType(ToolType.Note);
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
            inkItem.setRelation(RelativeLayout.CENTER_IN_PARENT);
            inkItem.setCircleRes(rd_bg);
            inkItem.setInterval(intervalValue);
            inkItem.setTextSize(ScreenUtil.getInstance().px2dp(textSize));
            addItemOnPad(bottomBar, inkItem);
            inkItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    enterPenMode();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }

        if (config.isHighLight()) {
            highlightItem = new CircleItemImpl(getApplicationContext());
            highlightItem.setImageResource(R.drawable.ps_light_selecter);
            highlightItem.setText(AppResource.getString(this, R.string.rd_bar_light));
            highlightItem.setTextColorResource(R.drawable.ps_text_selecter);
            highlightItem.setRelation(RelativeLayout.CENTER_IN_PARENT);
            highlightItem.setCircleRes(rd_bg);
            highlightItem.setInterval(intervalValue);
            highlightItem.setTextSize(ScreenUtil.getInstance().px2dp(textSize));
            addItemOnPad(bottomBar, highlightItem);
            highlightItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    enterHighlightMode();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }

        if (config.isShowOrHideAnnot()) {
            showAnnotItem = new CircleItemImpl(getApplicationContext());
            showAnnotItem.setImageResource(R.drawable.res_light_selector);
            // The label reads "hide" while annotations are shown and "show" while they are hidden,
            // and toggleAnnotVisibility keeps it that way.
            showAnnotItem.setText(getString(SessionManager.getInstance().isShowAnnot() ? R.string.pep_hide
                    : R.string.pep_show));
            showAnnotItem.setTextColorResource(R.drawable.ps_pen_gray_selector);
            showAnnotItem.setRelation(RelativeLayout.CENTER_IN_PARENT);
            showAnnotItem.setCircleRes(rd_bg);
            showAnnotItem.setInterval(intervalValue);
            showAnnotItem.setTextSize(ScreenUtil.getInstance().px2dp(textSize));
            addItemOnPad(bottomBar, showAnnotItem);
            showAnnotItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    AnalyticsLogger.logEvent("jx200070", bookId);

                    toggleAnnotVisibility();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            showAnnotItem.setSelected(SessionManager.getInstance().isShowAnnot());
        }

        // The custom-area and paging items depend on the same annotation flag as the item above.
        if (config.isShowOrHideAnnot()) {
            hideCustomItem = new CircleItemImpl(getApplicationContext());
            hideCustomItem.setImageResource(R.drawable.res_light_selector_requ);
            hideCustomItem.setText(getString(R.string.pep_hidediy));
            hideCustomItem.setTextColorResource(R.drawable.ps_text_selecter);
            hideCustomItem.setRelation(RelativeLayout.CENTER_IN_PARENT);
            hideCustomItem.setCircleRes(rd_bg);
            hideCustomItem.setInterval(intervalValue);
            hideCustomItem.setTextSize(ScreenUtil.getInstance().px2dp(textSize));
            hideCustomItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    toggleCustomVisibility();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            hideCustomItem.setSelected(SessionManager.getInstance().isShowDiv());
            addItemOnPad(bottomBar, hideCustomItem);
            pagingItem = new CircleItemImpl(getApplicationContext());
            pagingItem.setImageResource(R.drawable.res_light_selector);
            pagingItem.setText(AppResource.getString(this, R.string.rd_bar_paging));
            pagingItem.setTextColorResource(R.drawable.ps_text_selecter);
            pagingItem.setRelation(RelativeLayout.CENTER_IN_PARENT);
            pagingItem.setCircleRes(rd_bg);
            pagingItem.setInterval(intervalValue);
            pagingItem.setTextSize(ScreenUtil.getInstance().px2dp(textSize));
            // Turns auto refresh off while the bar is built; entering any tool mode turns it back
            // on.
            SessionManager.getInstance().setAutoRefresh(false);
            pagingItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    // togglePaging only runs while the static flag is true, and the flag is then
                    // reset to false.
                    if (pagingEnabled) {
                        togglePaging();
                        pagingEnabled = false;
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }

        // The bookmark item is created regardless of configuration and starts unselected;
        // onPageChanged and onDocumentOpened set its selected state.
        bookmarkItem = new CircleItemImpl(getApplicationContext());
        bookmarkItem.setImageResource(R.drawable.bookmark_selector);
        bookmarkItem.setText(AppResource.getString(this, R.string.rd_bar_bookmark));
        bookmarkItem.setTextColorResource(R.drawable.ps_text_selecter);
        bookmarkItem.setRelation(RelativeLayout.CENTER_IN_PARENT);
        bookmarkItem.setInterval(intervalValue);
        bookmarkItem.setTextSize(ScreenUtil.getInstance().px2dp(textSize));
        bookmarkItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // A document with no pages cannot be bookmarked; a toast warns instead.
                if (pdfReader.getPageCount() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.pep_mark_warn), Toast.LENGTH_SHORT).show();
                } else {
                    toggleBookmark();
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        bottomBar.addView(bookmarkItem, BaseBar.TB_Position.Position_CENTER);
        bottomToolView.addView(bottomBar.getContentView());
    }

    /**
     * Swaps the bottom bar for the highlight panel and sets the ink tool to a translucent blue
     * marker (thickness 10, opacity 50). Color listeners are attached anew on each entry,
     * replacing the previous ones.
     */
    public void enterHighlightMode() {
        bottomToolView.removeAllViews();
        bottomToolView.addView(highlightEditView);
        pdfReader.setToolType(ToolType.Ink);
        SessionManager.getInstance().setAutoRefresh(true);
        // The highlight tool is the reader's ink handler, the same kind of handler the pen panel
        // uses, configured with different thickness and opacity.
        highlightTool = (InkToolHandler) pdfReader.getToolHandler(ToolType.Ink);
        highlightTool.setColor(getResources().getColor(R.color.blue_color));
        highlightTool.setThickness(10.0F);
        highlightTool.setOpacity(50);
        // Blue is marked as the selected color, matching the color set just above.
        highlightYellow.setSelected(false);
        highlightBlack.setSelected(false);
        highlightRed.setSelected(false);
        highlightBlue.setSelected(true);

        // Each color button selects itself, clears the eraser and the other three colors, then
        // applies its color through setInkColor; the color resource each button applies is taken
        // as written.
        highlightBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ((ImageView) v).setSelected(true);
                highlightEraser.setSelected(false);
                clearSelection(highlightRed, highlightBlue, highlightYellow);
                setInkColor(getResources().getColor(R.color.green_color));
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        highlightRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ((ImageView) v).setSelected(true);
                highlightEraser.setSelected(false);
                clearSelection(highlightBlack, highlightBlue, highlightYellow);
                setInkColor(getResources().getColor(R.color.red_color));
                NBSActionInstrumentation.onClickEventExit();
            }
        });


        highlightBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ((ImageView) v).setSelected(true);
                highlightEraser.setSelected(false);
                clearSelection(highlightBlack, highlightRed, highlightYellow);
                setInkColor(getResources().getColor(R.color.blue_color));
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        highlightYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ((ImageView) v).setSelected(true);
                highlightEraser.setSelected(false);
                clearSelection(highlightBlack, highlightRed, highlightBlue);
                setInkColor(getResources().getColor(R.color.yellow_color));
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        highlightEraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ((ImageView) v).setSelected(true);
                enterHighlightEraser();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Exits the active tool and resets the pen panel's selections to their defaults before
        // refreshing the annotations on screen.
        highlightClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                pdfReader.exitTool();
                resetPenState();
                pdfReader.refreshAnnots();
                AnalyticsLogger.logEvent("jx200004", "点击[清空]");
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        highlightFinishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                exitEditMode();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    /**
     * Deselects three buttons; the color handlers use it to keep exactly one color selected.
     */
    public void clearSelection(ImageView v1, ImageView v2, ImageView v3) {
        v1.setSelected(false);
        v2.setSelected(false);
        v3.setSelected(false);
    }

    /**
     * Reapplies the ink tool with the given color and the fixed marker settings (opacity 50,
     * thickness 10), since choosing a color after the eraser must also leave eraser mode. The
     * color value is logged with the analytics event.
     */
    public void setInkColor(int blue) {
        pdfReader.setToolType(ToolType.Ink);
        SessionManager.getInstance().setAutoRefresh(true);
        highlightTool.setColor(blue);
        highlightTool.setOpacity(50);
        highlightTool.setThickness(10.0F);
        AnalyticsLogger.logEvent("jx200007", "点击[荧光笔]（" + blue + "）");
    }

    /**
     * Swaps the bottom bar for the pen panel, resets its selections, and starts drawing with red
     * at thickness 4 and opacity 50 in ink mode. Its listeners are attached on every entry,
     * replacing the previous ones.
     */
    public void enterPenMode() {
        bottomToolView.removeAllViews();
        bottomToolView.addView(penEditView);
        resetPenState();
        toolColor = this.getResources().getColor(R.color.red_color);
        toolThickness = 4;
        pdfReader.setToolType(ToolType.Ink);
        SessionManager.getInstance().setAutoRefresh(true);
        penTool = (InkToolHandler) pdfReader.getToolHandler(ToolType.Ink);
        penTool.setColor(toolColor);
        penTool.setThickness(toolThickness);
        // Opacity starts at 50 here, but applyPenSettings sets 100 for ink, so strokes become
        // opaque after the first color or size click.
        penTool.setOpacity(50);
        toolMode = inkMode;

        // Color buttons store the color in toolColor, clear the other three and call
        // applyPenSettings, which forwards it to whichever of ink or line is active.
        penBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ((ImageView) v).setSelected(true);
                toolColor = getResources().getColor(R.color.black_color);
                clearSelection(penYellow, penRed, penBlue);
                applyPenSettings();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        penYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ((ImageView) v).setSelected(true);
                toolColor = getResources().getColor(R.color.yellow_color);
                clearSelection(penBlack, penRed, penBlue);
                applyPenSettings();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        penRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ((ImageView) v).setSelected(true);
                toolColor = getResources().getColor(R.color.red_color);
                clearSelection(penBlack, penYellow, penBlue);
                applyPenSettings();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        penBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ((ImageView) v).setSelected(true);
                toolColor = getResources().getColor(R.color.blue_color);
                clearSelection(penBlack, penYellow, penRed);
                applyPenSettings();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Line mode: the line handler is fetched once and receives the shared color and thickness
        // before the reader switches to it.
        penLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ((ImageView) v).setSelected(true);
                penCurve.setSelected(false);
                penEraser.setSelected(false);
                penSquiggly.setSelected(false);
                setPenSizeVisible(true);
                // Fetched on first use and kept for later line selections and for
                // applyPenSettings.
                if (lineTool == null) {
                    lineTool = (LineToolHandler) pdfReader.getToolHandler(ToolType.Line);
                }
                lineTool.setColor(toolColor);
                lineTool.setThickness(toolThickness);
                pdfReader.setToolType(ToolType.Line);
                SessionManager.getInstance().setAutoRefresh(true);
                toolMode = lineMode;
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Curve mode uses the ink handler with the shared color and thickness; it does not reset
        // the opacity.
        penCurve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                penLine.setSelected(false);
                penEraser.setSelected(false);
                penSquiggly.setSelected(false);
                v.setSelected(true);
                setPenSizeVisible(true);

                if (penTool == null) {
                    penTool = (InkToolHandler) pdfReader.getToolHandler(ToolType.Ink);
                }
                penTool.setColor(toolColor);
                penTool.setThickness(toolThickness);
                pdfReader.setToolType(ToolType.Ink);
                SessionManager.getInstance().setAutoRefresh(true);
                toolMode = inkMode;
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Squiggly mode hides the size buttons and paints with the shared color at opacity 100.
        penSquiggly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                penLine.setSelected(false);
                penCurve.setSelected(false);
                penEraser.setSelected(false);
                setPenSizeVisible(false);

                ((ImageView) v).setSelected(true);
                if (squigglyTool == null) {
                    squigglyTool = (SquigglyToolHandler) pdfReader.getToolHandler(ToolType.Squiggly);
                }
                // The squiggly tool only takes its color when selected; later color clicks update
                // toolColor but applyPenSettings has no squiggly branch, so the new color applies
                // on the next squiggly selection.
                squigglyTool.setPaint(toolColor, 100);
                pdfReader.setToolType(ToolType.Squiggly);
                SessionManager.getInstance().setAutoRefresh(true);
                toolMode = squigglyMode;
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Size buttons set toolThickness to 2, 4 or 8, deselect the other two and reapply the
        // active tool.
        penSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ((ImageView) v).setSelected(true);
                penMiddle.setSelected(false);
                penLarge.setSelected(false);
                toolThickness = 2;
                applyPenSettings();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        penMiddle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ((ImageView) v).setSelected(true);
                penSmall.setSelected(false);
                penLarge.setSelected(false);
                toolThickness = 4;
                applyPenSettings();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        penLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ((ImageView) v).setSelected(true);
                penMiddle.setSelected(false);
                penSmall.setSelected(false);
                toolThickness = 8;
                applyPenSettings();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // The eraser shows the size buttons again before clearing all selections; toolMode keeps
        // its value, so the next color or size click returns to the previous ink or line tool.
        penEraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                setPenSizeVisible(true);
                ((ImageView) v).setSelected(true);
                enterEraserMode();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // Exits the active tool, resets the panel to its defaults and redraws annotations; the
        // analytics event is logged after that.
        penClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                pdfReader.exitTool();
                resetPenState();
                pdfReader.refreshAnnots();
                AnalyticsLogger.logEvent("jx200004", "点击[清空]");
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        penFinishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                exitEditMode();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    /**
     * Pushes toolColor and toolThickness to the tool named by toolMode and makes it the reader's
     * active tool; it first deselects the eraser, since a color or size click leaves eraser mode.
     */
    public void applyPenSettings() {
        penEraser.setSelected(false);
        if (toolMode == inkMode) {
            penTool.setColor(toolColor);
            penTool.setThickness(toolThickness);
            // Ink strokes become fully opaque here.
            penTool.setOpacity(100);
            pdfReader.setToolType(ToolType.Ink);
            SessionManager.getInstance().setAutoRefresh(true);
            AnalyticsLogger.logEvent("jx200005", "点击[铅笔]");
        } else if (toolMode == lineMode) {
            lineTool.setColor(toolColor);
            lineTool.setThickness(toolThickness);
            pdfReader.setToolType(ToolType.Line);
            SessionManager.getInstance().setAutoRefresh(true);
            AnalyticsLogger.logEvent("jx200006", "点击[直线]");
        }
    }

    /**
     * Clears every size, color and shape selection in the pen panel so only the eraser button
     * stays marked, then switches the reader to the eraser tool.
     */
    public void enterEraserMode() {
        penSmall.setSelected(false);
        penMiddle.setSelected(false);
        penLarge.setSelected(false);

        penBlue.setSelected(false);
        penRed.setSelected(false);
        penYellow.setSelected(false);
        penBlack.setSelected(false);

        penCurve.setSelected(false);
        penSquiggly.setSelected(false);
        penLine.setSelected(false);
        pdfReader.setToolType(ToolType.Eraser);
        SessionManager.getInstance().setAutoRefresh(true);
        AnalyticsLogger.logEvent("jx200003", "点击[板擦]");
    }

    /**
     * The highlight panel's eraser only clears the four color selections before switching to the
     * eraser tool.
     */
    public void enterHighlightEraser() {
        highlightYellow.setSelected(false);
        highlightRed.setSelected(false);
        highlightBlue.setSelected(false);
        highlightBlack.setSelected(false);

        pdfReader.setToolType(ToolType.Eraser);
        SessionManager.getInstance().setAutoRefresh(true);
        AnalyticsLogger.logEvent("jx200003", "点击[板擦]");
    }

    /**
     * Restores the pen panel defaults: ink mode, middle size, red, curve, nothing else selected.
     * Passing null as tool handler leaves the reader with no active tool until the caller selects
     * one.
     */
    public void resetPenState() {
        toolMode = inkMode;
        penLarge.setSelected(false);
        penMiddle.setSelected(true);
        penSmall.setSelected(false);
        penBlue.setSelected(false);
        penRed.setSelected(true);
        penYellow.setSelected(false);
        penBlack.setSelected(false);
        penCurve.setSelected(true);
        penLine.setSelected(false);
        penSquiggly.setSelected(false);
        penEraser.setSelected(false);
        pdfReader.setToolHandler((ToolHandler) null);
        SessionManager.getInstance().setAutoRefresh(true);
    }

    /**
     * Puts the normal bottom bar back, turns auto refresh off and ends the active tool.
     */
    public void exitEditMode() {
        bottomToolView.removeAllViews();
        bottomToolView.addView(bottomBar.getContentView());
        SessionManager.getInstance().setAutoRefresh(false);
        pdfReader.exitTool();
    }

    /**
     * Opens the chapter list dialog. A chosen chapter is resolved through PageIndexHelper and then
     * offset by one before navigating; a chosen page index is used directly.
     */
    public void showChapterList() {
        new ChapterListFragment(this.bookId, new ChapterListFragment.ChapterSelectListener() {
            @Override
            public void onChapterSelected(String chapter) {
                pdfReader.gotoPage(PageIndexHelper.getChapterPageIndex(chapter) + 1);
                AnalyticsLogger.logEvent("jx200054", chapter);
            }

            @Override
            public void onPageSelected(int pageIndex) {
                pdfReader.gotoPage(pageIndex);
            }

        }).show(getSupportFragmentManager(), "chapter");
    }

    /**
     * Shows or hides the three size buttons together; squiggly hides them, and the line, curve and
     * eraser handlers show them.
     */
    public void setPenSizeVisible(boolean state) {
        if (state) {
            penSmall.setVisibility(View.VISIBLE);
            penMiddle.setVisibility(View.VISIBLE);
            penLarge.setVisibility(View.VISIBLE);
        } else {
            penSmall.setVisibility(View.GONE);
            penMiddle.setVisibility(View.GONE);
            penLarge.setVisibility(View.GONE);
        }
    }

    /**
     * Reuses a resource list fragment already registered under the "resList" tag; a new one is
     * built for the current resource owner, the book and the current page.
     */
    public void showResList() {
        resListFragment = (ResListFragment) getSupportFragmentManager().findFragmentByTag("resList");
        if (resListFragment == null) {
            resListFragment = ResListFragment.newInstance(currentRes.getSummary(), bookId, pdfReader.getCurrentPage());
        }
        resListFragment.show(getSupportFragmentManager(), "resList");
    }

    /**
     * Flips the session's annotation flag and updates the item's selection, its hide or show label
     * and the reader in one pass, so all three always agree.
     */
    private void toggleAnnotVisibility() {
        SessionManager.getInstance().setShowAnnot(!SessionManager.getInstance().isShowAnnot());
        showAnnotItem.setSelected(SessionManager.getInstance().isShowAnnot());
        showAnnotItem.setText(getString(SessionManager.getInstance().isShowAnnot() ? R.string.pep_hide
                : R.string.pep_show));
        pdfReader.applyAnnotVisibility(SessionManager.getInstance().isShowAnnot(), SessionManager.resourceEnabled);
    }

    /**
     * Flips the custom-area flag, mirrors it into ScreenState and refreshes the reader; the item
     * label is the same string in both states.
     */
    private void toggleCustomVisibility() {
        SessionManager.getInstance().setShowDiv(!SessionManager.getInstance().isShowDiv());
        hideCustomItem.setSelected(SessionManager.getInstance().isShowDiv());
        hideCustomItem.setText(getString(R.string.pep_hidediy));
        ScreenState.showDiv = SessionManager.getInstance().isShowDiv();
        pdfReader.refresh();
    }

    /**
     * Installs a cancel listener that clears search results when the reader's search is cancelled.
     */
    private void showSearch() {
        pdfReader.setSearchCancelListener(new SearchCancelListener() {
            @Override
            public void onSearchCancel() {
                pdfReader.clearSearch();
            }
        });
    }

    /**
     * Loads the bookmarks, sets orientation and retry count, builds the PDF path and opens it; the
     * onDocumentOpened callback continues from there. A null summary falls back to a resource set
     * owned by the current user.
     */
    public void openBook(String bookId, LabelInfo summary) {
        this.currentRes = summary;
        MarkManager.getInstance(bookPageInfo).loadMarks(bookId);
        // Portrait uses reader orientation 1 with two retries, landscape uses 4 with one retry;
        // any other orientation leaves both unchanged.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            pdfReader.setOrientation(1);
            SessionManager.retryCount = 2;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            pdfReader.setOrientation(4);
            SessionManager.retryCount = 1;
        }
        DocumentSource source = new DocumentSource();
        // For book "b7" the path is the pub51 directory followed by "b7/b7.pdf".
        source.setPath(SessionManager.getInstance().getPub51Dir() + bookId + "/" + bookId + ".pdf");
        source.setDocId(bookId);
        // The fallback set's summary is the current user id, so the ownership checks in the save
        // paths treat it as the user's own.
        if (this.currentRes == null) {
            this.currentRes = new LabelInfo(SessionManager.getInstance().buildAnnotPath(bookId));
            this.currentRes.setSummary(SessionManager.getInstance().getUserId());
            this.currentRes.setSubtitle(bookId);
        }
        ReaderManager.getInstance().openDocument(source);
    }

    /**
     * Opens content sent with a ContentInfo event on the main thread, at the position carried by
     * the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void openRes(ContentInfo contentInfo) {
        ResourceOpener.openPepContent(this, contentInfo.getContent(), bookId, audioPlayer, contentInfo.getPosition());
    }

    /**
     * Only ever hides annotations: when the session flag is false the reader's annotations are
     * made invisible, and when it is true nothing changes.
     */
    public void releaseResources() {
        final boolean showAnnot = SessionManager.getInstance().isShowAnnot();
        if (!showAnnot) {
            pdfReader.setAnnotsVisible(showAnnot);
        }
    }

    /**
     * A true argument means the bars are currently shown, so both hide; the hide listeners set
     * them to GONE when the animation ends. On show, the bars become visible at once so the
     * slide-in can be seen.
     */
    public void toggleToolbars(boolean visibility) {
        if (visibility) {
            topToolView.startAnimation(hideTopAnim);
            bottomToolView.startAnimation(hideBottomAnim);
        } else {
            topToolView.startAnimation(showTopAnim);
            topBar.getContentView().setVisibility(View.VISIBLE);
            bottomToolView.startAnimation(showBottomAnim);
            bottomBar.getContentView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles a tapped hot area: its label is parsed into PepContent, index 2 shows the content in
     * the tapped bounds and logs its id, index 3 shows it normally, and other indices are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceive(HotArea hotArea) {
        RectF rectF = hotArea.getBounds();
        String label = hotArea.getLabel();
        PepContent pepContent = GsonHelper.getInstance().fromJson(label, PepContent.class);
        if (hotArea.getIndex() == 2) {
            ((ReadContract.ReaderView) getPresenter()).showContentInArea(pepContent, rectF);
            AnalyticsLogger.logEvent("jx200065", pepContent.getId());
        } else if (hotArea.getIndex() == 3) {
            ((ReadContract.ReaderView) getPresenter()).showContent(pepContent);
        }
    }

    /**
     * Writes the annotations to the book's FDF file in the resource cache. Any existing file is
     * deleted first, and the Link, Screen, Stamp and Popup type values are passed with the call.
     */
    private void saveAnnotations() {
        String fdfPath = SessionManager.getInstance().getResourceCacheDir() + SessionManager.getInstance().buildAnnotPath(bookId) + bookId + ".fdf";
        File target = new File(fdfPath);
        if (target.exists()) {
            target.delete();
        }
        pdfReader.saveAnnotations(fdfPath, AnnotType.Link.getValue(), AnnotType.Screen.getValue(), AnnotType.Stamp.getValue(), AnnotType.Popup.getValue());
    }


    /**
     * Switches to another resource set when the event carries a non-empty title. Owned, modified
     * annotations are saved first; a set owned by another user is downloaded through a sync
     * session, while the user's own set reopens the book directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void SubEvent(LabelInfo summary) {
        if (!EmptyUtil.isEmpty(summary.getTitle())) {
            // Ownership is tested on the set being left, not the incoming one, so the user's
            // unsaved edits are written before currentRes changes.
            if ((summary == null || currentRes.getSummary().equals(SessionManager.getInstance().getUserId())) && pdfReader.isModified()) {
                saveAnnotations();
            }
            showLoading(getString(R.string.pep_res_loading), true);
            this.currentRes = summary;
            // The sync session holds the FDF sync for the book and the download of the chosen set,
            // identified by its summary and subtitle.
            if (!SessionManager.getInstance().isCurrentUser(summary.getSummary())) {
                SyncSession syncSession = new SyncSession(bookId, 5, false);
                syncSession.addTask(new FdfSyncTask(bookId));
                syncSession.addTask(new ResourceSubDownTask(summary.getSummary(), summary.getSubtitle()));
                DownloadManager.getInstance().submit(syncSession);
            } else {
                if (pdfReader != null) {
                    openBook(bookId, summary);
                }

            }
            // A count of 1 hides the bookmark, refresh, search, note, highlight, ink and chapter
            // items; any other count shows them again.
            if (1 == summary.getCount()) {
                bookmarkItem.getContentView().setVisibility(View.GONE);
                refreshItem.getContentView().setVisibility(View.GONE);
                searchItem.getContentView().setVisibility(View.GONE);
                noteItem.getContentView().setVisibility(View.GONE);
                highlightItem.getContentView().setVisibility(View.GONE);
                inkItem.getContentView().setVisibility(View.GONE);
                chapterListItem.getContentView().setVisibility(View.GONE);
            } else {
                bookmarkItem.getContentView().setVisibility(View.VISIBLE);
                refreshItem.getContentView().setVisibility(View.VISIBLE);
                searchItem.getContentView().setVisibility(View.VISIBLE);
                noteItem.getContentView().setVisibility(View.VISIBLE);
                highlightItem.getContentView().setVisibility(View.VISIBLE);
                inkItem.getContentView().setVisibility(View.VISIBLE);
                chapterListItem.getContentView().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Synchronized on the activity. Ends the current tool, hands the page text to the presenter,
     * saves owned and modified annotations, and asks the presenter to show the update tip only for
     * an owned set.
     */
    public synchronized void refreshBook() {
        pdfReader.exitTool();
        ((ReadContract.ReaderView) getPresenter()).setPageText(pdfReader.getCurrentPage(), bookId);
        if ((currentRes == null || currentRes.getSummary().equals(SessionManager.getInstance().getUserId())) && pdfReader.isModified()) {
            saveAnnotations();
        }
        if (currentRes != null && currentRes.getSummary().equals(SessionManager.getInstance().getUserId()))
            ((ReadContract.ReaderView) getPresenter()).showUpdateTip(currentRes.getSummary(), bookId);
    }

    /**
     * Opens an annotation resource for the annotation and view control carried by the event;
     * without a thread mode the handler runs on the posting thread.
     */
    @Subscribe
    public void openRes(EditResEvent event) {
        ResourceOpener.openAnnotResource(this, event.getAnnot(), bookId, audioPlayer, event.getPdfViewCtrl());
    }

    /**
     * Opens the note editor for a tap on a page, storing the tap point and page for addNoteEvent.
     * The first and last pages are refused: with 100 pages only indices 1 to 98 are accepted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ShowNoteViewEvent(PointIndex index) {
        if (index.index > 0 && index.index < pdfReader.getTotalPages() - 1) {
            NoteEditDialog noteDialog = new NoteEditDialog(bookId, index.index);
            noteDialog.setListener(new NoteEditDialog.CancelListener() {
                @Override
                public void onCancel() {
                    // Cancelling the note editor ends the note tool.
                    pdfReader.exitTool();
                }
            });
            noteDialog.showNoteEditorWithText(this, "");
            notePoint = index.point;
            noteIndex = index.index;
        } else {
            // A refused page ends the note tool and turns auto refresh off.
            Toast.makeText(this, "该页面不能添加笔记", Toast.LENGTH_SHORT).show();
            SessionManager.getInstance().setAutoRefresh(false);
            pdfReader.exitTool();
        }
    }

    /**
     * Places a note annotation for the resource in the event at the point stored by
     * ShowNoteViewEvent, after moving it inside the page and away from existing annotations, then
     * records the resource's tree position and saves it to the database.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addNoteEvent(ResourceWrapper wrapper) {
        ResourceBean resourceBean = wrapper.getResource();
        PdfPageView reader = (PdfPageView) ReaderManager.getInstance().getReader();
        // The page rectangle is passed through toPage and then toDevice, overwriting itself, to
        // form the bounds used for clamping.
        Rect cropBox = reader.getPageRect(noteIndex);
        RectF deviceRect = new RectF(cropBox.left, cropBox.top, cropBox.right, cropBox.bottom);
        reader.toPage(deviceRect, deviceRect, noteIndex);
        reader.toDevice(deviceRect, deviceRect, noteIndex);
        try {
            PDFPage pdfPage = reader.getPdfPage(noteIndex);
            // The point is only adjusted when the page already has annotations; on a page without
            // any, the stored tap point is used unchanged.
            int count = pdfPage.getAnnotCount();
            if (count > 0) {
                reader.toDevicePoint(notePoint, notePoint, noteIndex);
                reader.toPagePoint(notePoint, notePoint, noteIndex);
                //1. 裁剪在可视范围内
                notePoint = AnnotRectUtil.clampToRect(deviceRect, notePoint);
                //2. 重合调整
                RectF clashRect = AnnotRectUtil.findAnnotRect(notePoint, pdfPage, count);
                if (clashRect != null) {
                    notePoint = AnnotRectUtil.adjustPoint(clashRect, pdfPage, deviceRect, 0);
                }
                //3. 重新设置到页面坐标
                reader.toDisplayPoint(notePoint, notePoint, noteIndex);
                reader.toViewPoint(notePoint, notePoint, noteIndex);
            }
        } catch (PDFException e) {
            e.printStackTrace();
        }
        AnnotData annot = reader.addAnnot(noteIndex, notePoint, NoteManager.getInstance().buildContentJson(resourceBean, bookPageInfo), ResourceOpener.getResourceTypeCode(resourceBean));
        // The tree position of the new annotation is combined with the page's text from the
        // presenter to build the rectangle string stored on the resource.
        resourceBean.setOri_tree_pos(
                ResourceOpener.buildRectString(((ReadContract.ReaderView) getPresenter()).getPageText(annot.getPageIndex()),
                        TreePosition.parse(annot.getTreePos())));
        BookDatabase.getInstance().upsertResource(resourceBean);
        reader.exitTool();
    }

    /**
     * Reacts to sync state for this book only: events labelled with another book id are ignored.
     * State 2 shows the loading view and reopens the book with the current set; state 3 shows the
     * syncing message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void TransEvent(IndexState state) {
        if (!bookId.equals(state.label)) {
            return;
        }
        if (state.getIndex() == 2) {
            showLoading(getString(R.string.pep_book_loading), false);
            if (pdfReader != null) {
                openBook(bookId, currentRes);
            }
        } else if (state.getIndex() == 3) {
            showLoading(getString(R.string.pep_syning), false);
        }
    }

    /**
     * Builds the four slide animations, each 300 ms and measured in the view's own height:
     * show-top slides from one height above into place, hide-top back up, and the bottom pair
     * slides from and to one height below.
     */
    void initAnimations() {
        if (showTopAnim == null) {
            showTopAnim = new AnimationSet(true);
            hideTopAnim = new AnimationSet(true);
            showBottomAnim = new AnimationSet(true);
            hideBottomAnim = new AnimationSet(true);
        }
        // Y from -1 to 0 of the view's own height: the top bar enters from just above its final
        // place.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        translateAnimation.setDuration(300);
        showTopAnim.addAnimation(translateAnimation);
        showTopAnim.setDuration(300);

        translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        translateAnimation.setDuration(300);
        hideTopAnim.addAnimation(translateAnimation);
        hideTopAnim.setDuration(300);

        translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        translateAnimation.setDuration(300);
        showBottomAnim.addAnimation(translateAnimation);
        showBottomAnim.setDuration(300);

        translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        translateAnimation.setDuration(300);
        hideBottomAnim.addAnimation(translateAnimation);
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
        // When the top bar finishes hiding it becomes GONE and the reader's active tool is ended,
        // so tapping to hide the bars also leaves any drawing tool.
        hideTopAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                topBar.getContentView().setVisibility(View.GONE);
                if (pdfReader != null) {
                    pdfReader.exitTool();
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
     * The reader may consume the key first; only keys it leaves unhandled reach the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        if (pdfReader != null && pdfReader.handleKeyDown(this, keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    /**
     * Pauses audio whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioPlayer != null) {
            audioPlayer.pause();
        }
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }

    /**
     * Only the two-argument persistable variant of state saving is overridden; after it, the
     * presenter refreshes its view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        ((ReadContract.ReaderView) getPresenter()).refreshView();
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    /**
     * Refreshes the presenter while the reader exists, releases the reader and shows the empty
     * view. When a reader was created, the audio player is released, the reader dropped, the
     * reader manager destroyed and the read cache cleared before the superclass teardown and the
     * EventBus unregister.
     */
    @Override
    public void onDestroy() {
        if (pdfReader != null) {
            ((ReadContract.ReaderView) getPresenter()).refreshView();
        }
        releaseReader();
        showEmpty();
        // Without a reader only the superclass teardown runs.
        if (pdfReader == null) {
            super.onDestroy();
            return;
        }
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        pdfReader = null;
        ReaderManager.getInstance().destroy();
        ReadCacheManager.getInstance().clear();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Routes content by its flag: 1 opens it at the current page with the audio player, 2 shows it
     * through the presenter, any other value is passed to the presenter as loaded content.
     */
    @Subscribe
    public void openRes(PepContent pepContent) {
        if (pepContent.flag == 1) {
            ResourceOpener.openPepContent(this, pepContent, bookId, audioPlayer, pdfReader.getCurrentPage());
        } else if (pepContent.flag == 2) {
            ((ReadContract.ReaderView) getPresenter()).showContent(pepContent);
        } else {
            ((ReadContract.ReaderView) getPresenter()).onContentLoaded(pepContent);
        }
    }

    /**
     * Parses a resource from JSON, turns it into catalog annotation data for this book, places it
     * at the given screen point and lets the presenter show the resource with the new annotation.
     */
    public void addResourceAt(PointF screenP, String contentJson) {
        ResourceBean bean = GsonHelper.getInstance().fromJson(contentJson, ResourceBean.class);
        AnnotData data = NoteManager.getInstance().toCatalogItem(bean, bookId, bookPageInfo);
        AnnotData annot = pdfReader.addAnnotAt(screenP, data.getContent(), ResourceOpener.getResourceTypeCode(bean));
        ((ReadContract.ReaderView) getPresenter()).showResource(bean, annot);
    }

    /**
     * Casts the callback to ReadPresenter, so passing any other implementation fails with a
     * ClassCastException.
     */
    public void setPresenter(ViewContracts.CompletionCallback completionCallback) {
        this.presenter = (ReadPresenter) completionCallback;
    }

    /**
     * Called with the resource annotations for the book. An owned set first loads its FDF file
     * from the resource cache (title, "/", subtitle, ".fdf"); then the annotations are added, the
     * reader refreshed, the secondary dialog cleared, annotations hidden if the session says so,
     * and the empty view shown.
     */
    @Override
    public void showResourceList(List<AnnotData> annotData) {
        if (SessionManager.getInstance().getUserId().equals(currentRes.getSummary())) {
            FdfDocument catalog = new FdfDocument(SessionManager.getInstance().getResourceCacheDir()
                    + currentRes.getTitle()
                    + "/"
                    + currentRes.getSubtitle()
                    + ".fdf");
            pdfReader.addFdfDocument(catalog);
        }
        pdfReader.addAnnots(annotData);
        pdfReader.refresh();
        this.secondaryDialog = null;
        releaseResources();
        showEmpty();
    }

    /**
     * Stores the page information that MarkManager and NoteManager use.
     */
    @Override
    public void showPageInfo(BookPageInfo pageInfo) {
        this.bookPageInfo = pageInfo;
    }

    /**
     * Finishes the activity unless it is already finishing, so repeated calls are harmless.
     */
    @Override
    public void closeReader() {
        if (isFinishing()) {
            return;
        }
        finish();
    }


    /**
     * On each start, a resource list fragment left open is asked to dismiss itself if a drag is in
     * progress.
     */
    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        if (resListFragment != null) {
            resListFragment.dismissIfDragging();
        }
        NBSAppInstrumentation.activityStartEndIns();
    }

    /**
     * Selecting paging turns auto refresh off and enables logging; deselecting reverses both. The
     * branch is chosen by the static flag.
     */
    private void togglePaging() {
        if (!pagingEnabled) {
            pagingItem.setSelected(true);
            SessionManager.getInstance().setAutoRefresh(false);
            SessionManager.getInstance().setLogEnabled(true);
        } else {
            pagingItem.setSelected(false);
            SessionManager.getInstance().setAutoRefresh(true);
            SessionManager.getInstance().setLogEnabled(false);
        }
    }

    /**
     * Forwards permission results to every non-null fragment, since fragment requests are
     * delivered to the activity here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments == null) {
            return;
        }
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Returns the inherited data cast to BookBean.
     */
    public BookBean getBookBean() {
        return (BookBean) data;
    }

    /**
     * Shows the view on tablets and hides it on phones.
     */
    public void setViewIsPad(View view) {
        if (TabletChecker.isTablet(this)) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the item to the centre of the bar only on tablets; on phones the item exists but is
     * never attached.
     */
    public void addItemOnPad(BaseBarImpl bar, CircleItemImpl item) {
        if (TabletChecker.isTablet(this)) {
            bar.addView(item, BaseBar.TB_Position.Position_CENTER);
        }
    }

    /**
     * Left empty; onDestroy calls it before the reader is torn down.
     */
    public void releaseReader() {
    }

    @Override
    protected void onDataReady() {
    }

    /**
     * No title bar, loading or empty view is supplied; each factory returns null to the base
     * class.
     */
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
}
