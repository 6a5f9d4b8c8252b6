/*
 * Shows a textbook's detail screen: it styles the status and title bars for the current theme,
 * wires the views, requests the book's details over HTTP and fills the labels, cover, page
 * thumbnails and download area in the response callback. The urls, resSize and deviceList fields
 * are shared by that callback, the thumbnail click handler and startDownload. urls stays null
 * until a successful response, so thumbnail clicks before then do nothing. A download click passes
 * login, storage and already-downloaded checks, may show a resource-choice dialog that sets
 * SessionManager.useCache, and ends in startDownload, which queues a BookDownloadTask. Label
 * prefixes are drawn in fake bold by setBoldPrefixText through MyStyleSpan.
 */
package com.dorlavio.szjc.sdk.read.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.api.ApiEndpoint;
import com.dorlavio.szjc.sdk.api.ApiRequestBuilder;
import com.dorlavio.szjc.sdk.api.BookEngine;
import com.dorlavio.szjc.sdk.api.DeviceImageLoader;
import com.dorlavio.szjc.sdk.base.BasePepActivity;
import com.dorlavio.szjc.sdk.base.contract.ViewContracts;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.base.view.CustomDialogView;
import com.dorlavio.szjc.sdk.base.view.IconProgressView;
import com.dorlavio.szjc.sdk.base.view.TitleView2;
import com.dorlavio.szjc.sdk.bean.BookDetailBean;
import com.dorlavio.szjc.sdk.bean.CoreData;
import com.dorlavio.szjc.sdk.bean.CoreItem;
import com.dorlavio.szjc.sdk.bean.DeviceEntity;
import com.dorlavio.szjc.sdk.bean.HostType;
import com.dorlavio.szjc.sdk.download.BookDownloadInfo;
import com.dorlavio.szjc.sdk.download.BookDownloadTask;
import com.dorlavio.szjc.sdk.download.DownloadManager2;
import com.dorlavio.szjc.sdk.event.Filler;
import com.dorlavio.szjc.sdk.event.Placeholder;
import com.dorlavio.szjc.sdk.read.dia.ChapterSelectDia;
import com.dorlavio.szjc.sdk.read.utils.TabletChecker;
import com.dorlavio.szjc.sdk.read.view.ResChoiceDialog;
import com.dorlavio.szjc.sdk.read.view.StatusBarUtil;
import com.dorlavio.szjc.sdk.util.CommonUtils;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.sdk.util.ThemeUtils;
import com.dorlavio.szjc.sdk.view.TitleBar;
import com.velvalix.frame.analytics.AnalyticsLogger;
import com.velvalix.frame.netutil.http.HttpUtils;
import com.velvalix.frame.netutil.http.callback.ResponseCallback;
import com.velvalix.frame.json.GsonHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 书籍信息
 */
@NBSInstrumented
public class BookDetailActivity extends BasePepActivity implements View.OnClickListener {

    private TextView titleView, editionView, publishTimeView, seriesView, bookSizeView, downTimesView, folioView, isbnView, resSizeView, resCountView, publisherView,
            introView, publishedTimeView;
    private ImageView showImage, oneImage, twoImage, threeImage, foreImage;
    private ImageButton moreChapterButton;
    private Button downloadButton;
    /**
     * Set from the detail response and null until then; onClick reads it to choose which page
     * image to show in the large view.
     */
    private BookDetailBean.DetailBean.UrlsBean urls;
    /**
     * Image hosts for HostType.PicHost, passed to every DeviceImageLoader built in this class.
     */
    private List<DeviceEntity> deviceList;
    private View gapView;
    /**
     * Kept as a field so the choice listener can dismiss the dialog after it starts the download.
     */
    private ResChoiceDialog downloadDialog;
    /**
     * Resource size from the detail response; 0 until the response arrives. startDownload passes
     * it to setDownloadedSize.
     */
    private long resSize;
    private RelativeLayout bookImgLayout, downloadLayout;
    /**
     * Assigned in createTitleBar; initTitleBar and setBackIcon dereference it, so it must be set
     * before initViews runs.
     */
    private TitleBar titleBar2;

    @SuppressLint("WrongConstant")
    @Override
    protected void initViews(Bundle savedInstanceState) {
        if (ThemeUtils.isChildTheme()) {
            StatusBarUtil.setStatusBarColor(this, Color.TRANSPARENT).setBackgroundResource(R.drawable.icon_child_statusbar);
            StatusBarUtil.setStatusBarLightMode(this, true);
        } else {
            StatusBarUtil.setStatusBarStyle(this);
        }
        // Applied to the root of the inflated layout, the first child of android.R.id.content.
        StatusBarUtil.addMarginTop(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
        // Runs before any view lookup because it only touches titleBar2, not the layout views.
        initTitleBar();
        final String bookId = getIntent().getStringExtra("book_id");
        introView = (TextView) findViewById(R.id.book_introduction);
        // Lets the introduction scroll inside its own fixed-height box.
        introView.setMovementMethod(ScrollingMovementMethod.getInstance());
        introView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While a finger is down or moving on the introduction, the parent is asked not to
                // intercept, so the parent container does not take over the text's own scroll
                // gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Lifting the finger gives touch interception back to the parent.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Returning false leaves the event unconsumed, so ScrollingMovementMethod still
                // receives it and scrolls the text.
                return false;
            }
        });
        titleView = (TextView) findViewById(R.id.book_title);
        editionView = (TextView) findViewById(R.id.book_edition);
        publishTimeView = (TextView) findViewById(R.id.publish_time);
        seriesView = (TextView) findViewById(R.id.series);
        bookSizeView = (TextView) findViewById(R.id.book_size);
        downTimesView = (TextView) findViewById(R.id.down_times);
        folioView = (TextView) findViewById(R.id.folio);
        isbnView = (TextView) findViewById(R.id.isbn);
        resSizeView = (TextView) findViewById(R.id.res_size);
        resCountView = (TextView) findViewById(R.id.res_count);
        moreChapterButton = (ImageButton) findViewById(R.id.btn_moreChapter);
        downloadButton = (Button) findViewById(R.id.item_mybook_download);
        ThemeUtils.applyCustomFont(this, downloadButton);
        publisherView = (TextView) findViewById(R.id.publisher);
        gapView = findViewById(R.id.gap);
        bookImgLayout = (RelativeLayout) findViewById(R.id.book_img_rl);
        downloadLayout = (RelativeLayout) findViewById(R.id.download_rl);
        showImage = (ImageView) findViewById(R.id.book_show);
        oneImage = (ImageView) findViewById(R.id.book_one);
        twoImage = (ImageView) findViewById(R.id.book_two);
        threeImage = (ImageView) findViewById(R.id.book_three);
        foreImage = (ImageView) findViewById(R.id.book_fore);
        publishedTimeView = (TextView) findViewById(R.id.published_time);
        oneImage.setOnClickListener(this);
        twoImage.setOnClickListener(this);
        threeImage.setOnClickListener(this);
        foreImage.setOnClickListener(this);
        // Initial visibility only; the response callback sets the download area again from the
        // book's download rights.
        if (SessionManager.getInstance().isLoggedIn()) {
            downloadLayout.setVisibility(View.VISIBLE);
        } else {
            downloadLayout.setVisibility(View.GONE);
        }
        //获取书籍信息
        loadBookDetail(bookId);
        if (TabletChecker.isTablet(this)) {
            bookImgLayout.setVisibility(View.VISIBLE);
        } else {
            bookImgLayout.setVisibility(View.GONE);
        }
        // With resources off, the spacer beside the chapter button is hidden as well; resSizeView
        // is hidden later in the callback for the same flag.
        if (SessionManager.resourceEnabled) {
            moreChapterButton.setVisibility(View.VISIBLE);
        } else {
            moreChapterButton.setVisibility(View.GONE);
            gapView.setVisibility(View.GONE);
        }
        moreChapterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every path through the click handlers calls onClickEventExit before it leaves,
                // so each enter has a matching exit, including early returns.
                NBSActionInstrumentation.onClickEventEnter(view, this);
                if (!SessionManager.getInstance().isLoggedIn()) {
                    // Logged-out users get a Filler event posted instead of the chapter dialog.
                    EventBus.getDefault().post(new Filler());
                } else {
                    AnalyticsLogger.logEvent("jx200180", bookId);// 打开选择章节对话框
                    showChapterSelect(bookId);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        /**
         * 下载
         */
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                AnalyticsLogger.logEvent("jx200218", bookId);// 下载课本
                if (!SessionManager.getInstance().isLoggedIn()) {
                    EventBus.getDefault().post(new Filler());
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                // Stops here with no further action when CommonUtils reports low storage.
                if (CommonUtils.isStorageLow(BookDetailActivity.this)) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                // 此书籍已经被完整下载
                if (BookDatabase.getInstance().existsBookRecord(SessionManager.getInstance().getUserId(), bookId)) {
                    Toast.makeText(BookDetailActivity.this, "教材已下载，请在我的教材进行查看", Toast.LENGTH_SHORT).show();
                    EventBus.getDefault().post(new Placeholder());
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }

                // Default to using the cache; when the resource dialog is shown, its choice
                // overwrites this before startDownload runs.
                SessionManager.useCache = true;

                // 资源可用时先弹出选择框再开始下载
                if (SessionManager.resourceEnabled) {
                    downloadDialog = new ResChoiceDialog(BookDetailActivity.this, new ResChoiceDialog.ResChoiceListener() {
                        @Override
                        public void onChoose(boolean cache) {
                            // The dialog's choice is written to the shared static before
                            // startDownload so the queued task sees it.
                            SessionManager.useCache = cache;
                            startDownload(bookId);
                            downloadDialog.dismiss();
                        }
                    });
                    downloadDialog.show();
                } else {
                    startDownload(bookId);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Assigned after loadBookDetail is dispatched; the image loaders in the callback read this
        // field when the response is handled.
        deviceList = SessionManager.getInstance().getDeviceList(HostType.PicHost);
    }

    private void initTitleBar() {
        // Dereferences titleBar2, which createTitleBar must have assigned first.
        ThemeUtils.applyCustomFont(this, titleBar2.getTitleView());
        if (ThemeUtils.isChildTheme()) {
            ThemeUtils.setChildThemeTitleBar2(getApplicationContext(), titleBar2, "教材详情");
            ThemeUtils.setBackArrow(getApplicationContext(), titleBar2, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    finish();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        } else {
            // Non-child theme: the title colors are parsed from the SzjcSdk color strings, so
            // those strings must be in a format Color.parseColor accepts or it throws.
            titleBar2.getTitleText().setText("教材详情");
            titleBar2.getTitleText().setTextColor(Color.parseColor(SzjcSdk.textColor));
            titleBar2.getContainer().setBackgroundColor(Color.parseColor(SzjcSdk.themeColor));
            titleBar2.getContainerView().setVisibility(View.VISIBLE);
            Drawable drawable = ContextCompat.getDrawable(BookDetailActivity.this,
                    R.drawable.pep_back_gray);
            setBackIcon(drawable);
        }
    }

    private void setBackIcon(Drawable drawable) {
        // The gray back arrow is tinted with SzjcSdk.tintColorList before it is placed.
        drawable = TabletChecker.tintDrawable(drawable, SzjcSdk.tintColorList);
        // Offsets the icon 15 px to the right while keeping its intrinsic size, for example a
        // 24×24 icon gets bounds left 15, right 39.
        drawable.setBounds(15, 0, drawable.getIntrinsicWidth() + 15, drawable.getIntrinsicHeight());
        // Removes the button's own background so only the tinted compound drawable shows.
        titleBar2.getBackButton().setBackground(null);
        titleBar2.getBackButton().setCompoundDrawables(drawable, null, null, null);
        titleBar2.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    /**
     * 联网获取书本数据，并初始化布局
     *
     * @param bookId 书本主键
     */
    private void loadBookDetail(String bookId) {
        // point refers to the static GetBookDetailStr object itself, not a copy, so addParam sets
        // id on that shared instance before each dispatch.
        ApiEndpoint point = ApiEndpoint.GetBookDetailStr;
        point.addParam("id", bookId);
        new HttpUtils.RequestBuilder<>()
                .setBaseUrl(ApiRequestBuilder.getInstance())
                .setRequestSpec(point)
                .setRequestType(0)
                .setCacheMode(0)
                .setCallback(new ResponseCallback() {
                    @Override
                    public void Success(String s) {
                        // The response string is parsed straight into BookDetailBean; if data is
                        // null, the views keep their layout defaults.
                        BookDetailBean detailBean = GsonHelper.getInstance().fromJson(s, BookDetailBean.class);
                        BookDetailBean.DetailBean bookBean = detailBean.getData();
                        if (bookBean != null) {
                            // requestLayout follows setText so the scrollable introduction is
                            // measured again for the new content.
                            introView.setText(bookBean.getContent());
                            introView.requestLayout();
                            titleView.setText(bookBean.getName());

                            String edition = bookBean.getEdition();
                            // The third argument is the prefix length; "编著：" is 3 characters, and
                            // setBoldPrefixText bolds the characters before index 2.
                            setBoldPrefixText(editionView, "编著：" + edition, 3);
                            String publishTime = bookBean.getPublish_time();
                            setBoldPrefixText(publishTimeView, "版次：" + publishTime, 3);
                            String pubTime = bookBean.getPub_time();
                            // formatDate needs pub_time to have at least 10 characters, so a
                            // shorter or null value throws here.
                            setBoldPrefixText(publishedTimeView, "发布时间:" + formatDate(pubTime), 5);

                            String series = bookBean.getSeries();

                            // Looks up the publisher's display name in the shared core data; for
                            // each entry whose key equals the book's publisher code, the label is
                            // set to that entry's value. With no match, the label is left
                            // unchanged.
                            List<CoreItem> coreData = CoreData.getInstance().getCoreDataItem("1012").getContent();
                            for (CoreItem coreItem : coreData) {
                                if (coreItem.getKey().equals(bookBean.getPublisher())) {
                                    setBoldPrefixText(publisherView, "出版社：" + coreItem.getValue(), 4);
                                }
                            }

                            setBoldPrefixText(seriesView, "丛书：" + series, 3);

                            long bookSize = bookBean.getBook_size();
                            setBoldPrefixText(bookSizeView, "课本大小：" + CommonUtils.formatFileSize(bookSize), 5);
                            String downTimes = bookBean.getDown_times();
                            setBoldPrefixText(downTimesView, "下载次数：" + downTimes, 5);
                            String folio = bookBean.getFolio();
                            setBoldPrefixText(folioView, "开本：" + folio, 3);
                            String isbn = bookBean.getIsbn();
                            setBoldPrefixText(isbnView, "ISBN：" + isbn, 5);
                            resSize = bookBean.getRes_size();
                            // A size of 0 is written as "0B" directly instead of going through
                            // formatFileSize.
                            if (resSize == 0) {
                                setBoldPrefixText(resSizeView, "资源大小：0B", 5);
                            } else {
                                setBoldPrefixText(resSizeView, "资源大小：" + CommonUtils.formatFileSize(resSize), 5);
                            }

                            if (!SessionManager.resourceEnabled) {
                                resSizeView.setVisibility(View.GONE);
                            }

                            String resCount = bookBean.getRes_count();
                            // A missing or empty count is shown as "0", so the label reads
                            // "资源数量：0个".
                            resCount = (resCount == null || resCount.isEmpty()) ? "0" : resCount;
                            setBoldPrefixText(resCountView, "资源数量：" + resCount + "个", 5);
                            urls = bookBean.getUrls();
                            // Each thumbnail loads its own page URL; the default book background
                            // is the placeholder while loading and the image shown on error.
                            new DeviceImageLoader(deviceList, oneImage, urls.getHead())
                                    .setError(R.drawable.book_default_bg)
                                    .setPlaceholder(R.drawable.book_default_bg)
                                    .loadNext();
                            new DeviceImageLoader(deviceList, twoImage, urls.getBody1())
                                    .setError(R.drawable.book_default_bg)
                                    .setPlaceholder(R.drawable.book_default_bg)
                                    .loadNext();
                            new DeviceImageLoader(deviceList, threeImage, urls.getBody2())
                                    .setError(R.drawable.book_default_bg)
                                    .setPlaceholder(R.drawable.book_default_bg)
                                    .loadNext();
                            new DeviceImageLoader(deviceList, foreImage, urls.getBody3())
                                    .setError(R.drawable.book_default_bg)
                                    .setPlaceholder(R.drawable.book_default_bg)
                                    .loadNext();
                            // The large view starts with the head image, the same image as the
                            // first thumbnail.
                            new DeviceImageLoader(deviceList, showImage, urls.getHead())
                                    .setError(R.drawable.book_default_bg)
                                    .setPlaceholder(R.drawable.book_default_bg)
                                    .loadNext();

                            // When auth_type is 1, download is allowed only when rkxd equals
                            // auth_rkxd; for any other auth_type, the isDownload flag decides.
                            boolean canDownload = false;
                            if (bookBean.getAuth_type() == 1) {
                                // 学段授权：rkxd 与 auth_rkxd 一致时可下载
                                if (bookBean.getAuth_type() == 1) {
                                    canDownload = bookBean.getRkxd() != bookBean.getAuth_rkxd() ? false : true;
                                } else {
                                    canDownload = bookBean.getAble_times() > 0 ? true : false;
                                }
                            } else {
                                canDownload = bookBean.isDownload();
                            }

                            // This overrides the login-based visibility set in initViews, so a
                            // logged-out user whose book allows download still sees the download
                            // area here.
                            if (canDownload) {
                                downloadLayout.setVisibility(View.VISIBLE);
                            } else {
                                downloadLayout.setVisibility(View.GONE);
                            }
                        }
                    }

                    // Failures are ignored: the views keep their defaults, and urls stays null, so
                    // thumbnail clicks keep returning early.
                    @Override
                    public void Error(Object... objects) {
                    }
                }).dispatch();
    }

    /**
     * Keeps the first 10 characters and replaces dashes with dots, so "yyyy-MM-dd hh:mm" becomes
     * "yyyy.MM.dd".
     */
    private String formatDate(String date) {
        String result = date.substring(0, 10);
        result = result.replace("-", ".");
        return result;
    }

    @Override
    public CustomDialogView createTitleBar() {
        // The bar is stored in titleBar2 so initTitleBar can style it later.
        titleBar2 = new TitleBar(this);
        return titleBar2;
    }

    @Override
    public int getLayoutId() {
        // The child theme uses its own layout; both layouts must hold every view id looked up in
        // initViews.
        if (ThemeUtils.isChildTheme()) {
            return R.layout.act_book_detail_pep_child;
        }
        return R.layout.act_book_detail_pep;
    }

    /**
     * 弹出章节选择框
     *
     * @param bookId 书籍id
     */
    public void showChapterSelect(String bookId) {
        ChapterSelectDia selectDia = ChapterSelectDia.newInstance(bookId);
        selectDia.show(getSupportFragmentManager(), "chapter");
    }


    /**
     * Performs its own login and storage checks, so it can be called from the dialog callback on
     * its own.
     */
    private void startDownload(String bookId) {
        AnalyticsLogger.logEvent("jx200218", bookId);
        if (!SessionManager.getInstance().isLoggedIn()) {
            EventBus.getDefault().post(new Filler());
            return;
        }
        if (CommonUtils.isStorageLow(BookDetailActivity.this)) {
            return;
        }
        BookDownloadInfo bookDownloadInfo = new BookDownloadInfo();

        // Receives resSize from the detail response, which is 0 if the response has not arrived.
        bookDownloadInfo.setDownloadedSize(resSize);
        bookDownloadInfo.setName(bookId);
        // Counts this book's unfinished chapters in the local database; when the book is already
        // downloaded and that count is above 0, the download info is marked with setBookId(2).
        int updatePages = BookDatabase.getInstance().countUnfinishedChapters(bookId);
        if (BookEngine.isBookDownloaded(bookId) && updatePages > 0) {
            bookDownloadInfo.setBookId(2);
        }
        // Queued under the book id, which was also stored as the download info's name.
        DownloadManager2.getInstance().enqueue(bookDownloadInfo.getName(),
                new BookDownloadTask(SzjcSdk.getContext(), bookDownloadInfo));
    }

    /**
     * Returns null; this screen supplies no loading view, empty view or presenter to the base
     * class.
     */
    @Override
    public IconProgressView createLoadingView() {
        return null;
    }

    @Override
    public TitleView2 createEmptyView() {
        return null;
    }

    @Override
    public ViewContracts.CompletionCallback createPresenter() {
        return null;
    }

    @Override
    protected void onPreCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void bindViews() {

    }

    @Override
    protected void onDataReady() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so the traced span covers the superclass creation
        // work.
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        // 详情尚未加载完成时没有图片地址
        if (urls == null) {
            NBSActionInstrumentation.onClickEventExit();
            return;
        }
        int id = v.getId();
        // Each thumbnail id loads its matching page URL into the large view; any other id falls
        // back to the head image.
        if (id == R.id.book_one) {
            new DeviceImageLoader(deviceList, showImage, urls.getHead())
                    .setError(R.drawable.book_default_bg)
                    .setPlaceholder(R.drawable.book_default_bg)
                    .loadNext();
        } else if (id == R.id.book_two) {
            new DeviceImageLoader(deviceList, showImage, urls.getBody1())
                    .setError(R.drawable.book_default_bg)
                    .setPlaceholder(R.drawable.book_default_bg)
                    .loadNext();
        } else if (id == R.id.book_three) {
            new DeviceImageLoader(deviceList, showImage, urls.getBody2())
                    .setError(R.drawable.book_default_bg)
                    .setPlaceholder(R.drawable.book_default_bg)
                    .loadNext();
        } else if (id == R.id.book_fore) {
            new DeviceImageLoader(deviceList, showImage, urls.getBody3())
                    .setError(R.drawable.book_default_bg)
                    .setPlaceholder(R.drawable.book_default_bg)
                    .loadNext();
        } else {
            new DeviceImageLoader(deviceList, showImage, urls.getHead())
                    .setError(R.drawable.book_default_bg)
                    .setPlaceholder(R.drawable.book_default_bg)
                    .loadNext();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * 设置前缀加粗的文字
     */
    private void setBoldPrefixText(TextView textView, String str, int boldSize) {
        SpannableStringBuilder builder = new SpannableStringBuilder(str);

        // The span runs from 0 to boldSize - 1, exclusive at the end, so with boldSize 5 on
        // "课本大小：…" the first four characters, "课本大小", are bold and the colon is not.
        builder.setSpan(new MyStyleSpan(Typeface.NORMAL), 0, boldSize - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(builder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 设置粗体
     */
    public class MyStyleSpan extends StyleSpan {

        public MyStyleSpan(int style) {
            super(style);
        }

        /**
         * This override and the next three only call through to StyleSpan, so parceling and style
         * queries behave as in the parent class.
         */
        @Override
        public int describeContents() {
            return super.describeContents();
        }

        @Override
        public int getSpanTypeId() {
            return super.getSpanTypeId();
        }

        @Override
        public int getStyle() {
            return super.getStyle();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Fake bold is set before super applies the style, so the drawn prefix is bold.
            ds.setFakeBoldText(true);      //设置字体是否为粗体
            super.updateDrawState(ds);
        }

        @Override
        public void updateMeasureState(TextPaint ds) {
            // Fake bold is applied to measuring too, so the measured width matches the bold text
            // that is drawn.
            ds.setFakeBoldText(true);      //设置字体是否为粗体
            super.updateMeasureState(ds);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
        }
    }

    @Override
    protected void onResume() {
        // Begin and end markers wrap super.onResume so the instrumentation times the superclass
        // work.
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        // The state monitor is told about start and stop before the superclass handles them.
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key presses are reported to instrumentation, then passed to the superclass, whose result
        // is returned.
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

}
