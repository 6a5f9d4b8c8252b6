/*
 * Shows the book center as a grid of two columns on phones and three on tablets, with
 * pull-to-refresh, paged load-more and a filter popup in the title bar. initViews wires the views,
 * the BookCenterPresenter, the EventBus registration and the refresh listeners, and initData
 * issues the first load from the session's stage and subject code. Full results come back through
 * onDataReady, which replaces the adapter's list, and extra pages come through onItemUpdated into
 * appendBooks, which adds to it. A StringTriple posted on the default bus swaps the active filter
 * and reloads, and a path reported by the adapter opens ChapterSelectDia. bookFilter and page are
 * the state that refresh, load-more and the filter event share.
 */
package com.dorlavio.szjc.sdk.read.fragment;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.base.PepBaseFragment;
import com.dorlavio.szjc.sdk.base.view.CustomDialogView;
import com.dorlavio.szjc.sdk.base.view.TitleView2;
import com.dorlavio.szjc.sdk.bean.CenterBean;
import com.dorlavio.szjc.sdk.event.StringTriple;
import com.dorlavio.szjc.sdk.read.adapter.BookCenterAdapter;
import com.dorlavio.szjc.sdk.read.callback.PathCallback;
import com.dorlavio.szjc.sdk.read.dia.BookFilterPop;
import com.dorlavio.szjc.sdk.read.dia.ChapterSelectDia;
import com.dorlavio.szjc.sdk.read.presenter.BookCenterPresenter;
import com.dorlavio.szjc.sdk.read.presenter.MarkContract;
import com.dorlavio.szjc.sdk.read.utils.TabletChecker;
import com.dorlavio.szjc.sdk.sync.DataLoadThread;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.sdk.util.ThemeUtils;
import com.dorlavio.szjc.sdk.view.TitleBar;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CenterBookFragment extends PepBaseFragment implements MarkContract.MarkDataView {

    private StaggeredGridLayoutManager layoutManager;
    private RecyclerView recyclerView;

    BookCenterAdapter adapter;
    private TitleBar headerView;
    /**
     * Page counter for load-more. Refresh and the filter event reset it to 1, and each pull-up
     * increments it before requesting, so the first pull-up asks for page 2.
     */
    int page = 1;
    BookFilterPop filterPop;
    /**
     * Current filter, or null when the session has no user stage. When it is built from the
     * session, the key slot is null, the stage sits in name and the subject code in url. It is
     * handed to BookFilterPop each time the popup opens.
     */
    StringTriple bookFilter;


    /**
     * Receives a further page of results; the object is cast without a check, so anything that is
     * not a List fails here with a ClassCastException.
     */
    @Override
    protected void onItemUpdated(Object data, int page) {
        appendBooks((List<CenterBean.ListBean>)data,page);
    }

    @Override
    public TitleView2 createEmptyView() {
         return null;
    }

    /**
     * The flag goes into the arguments under the key "title" and initViews reads it back; true
     * hides the title layout. Keeping it in a Bundle lets it survive the system recreating the
     * fragment.
     */
    public static CenterBookFragment newInstance(boolean hideTitle)
    {
        CenterBookFragment myBookFragment=new CenterBookFragment();
        Bundle b=new Bundle();
        b.putBoolean("title",hideTitle);
        myBookFragment.setArguments(b);
        return myBookFragment;
    }

    /**
     * Requests the first page with the session's stage and subject when a stage is set, and with
     * all three values null otherwise; every load call in this class passes the same trailing 12.
     */
    @Override
    protected void initData() {
        if (!TextUtils.isEmpty(SessionManager.getInstance().getUserStage()))
            bookFilter = new StringTriple(null, SessionManager.getInstance().getUserStage(),SessionManager.getInstance().getSubjectCode());
        ((MarkContract.MarkPresenter) presenter).loadBooks(bookFilter==null?null:bookFilter.key,
                bookFilter==null?null:bookFilter.name,
                bookFilter==null?null:bookFilter.url,12);
    }

    /**
     * Building a new adapter drops whatever list the old one held; each path it reports through
     * PathCallback opens the chapter chooser.
     */
    private void setupAdapter() {
        adapter = new BookCenterAdapter(getActivity(), new PathCallback() {
            @Override
            public void onPath(String path) {
               showChapterSelect(path);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Handles a complete result held in the base class's data field. The adapter is created lazily
     * if none exists, the list replaces its contents and the refresh header closes; a null or
     * empty list shows the no-book message through showLoading.
     */
    @Override
    protected void onDataReady() {
        if (adapter == null) {
            setupAdapter();
        }
        adapter.setData((List) data);
        refreshLayout.finishRefresh();
        if(data==null||((List) data).isEmpty())
        {
            showLoading(getString(R.string.pep_no_book));
        }
    }

    /**
     * Adds the page to the end of the adapter's list and closes the load-more footer, which
     * otherwise stays open until the 2-second cap set in initViews.
     */
    protected void appendBooks(List<CenterBean.ListBean> books, int page) {
        if (adapter == null) {
            setupAdapter();
        }
        adapter.addData(books);
        refreshLayout.finishLoadMore();
        if (books != null && (!books.isEmpty())) {
            int size = books.size();
        }
    }


    @Override
    public int getLayoutId() {
        return R.layout.frag_mybook_pep;
    }

    /**
     * Runs on the posting thread because the subscriber sets no thread mode. Before initViews has
     * created the presenter, the event is dropped and bookFilter keeps its value. Otherwise the
     * filter is applied and stored for later load-more calls, and page is reset so the next
     * pull-up asks for page 2 of the new selection.
     */
    @Subscribe
    public void onFilterEvent(StringTriple filter)
    {
        if (presenter != null) {
            ((MarkContract.MarkPresenter) presenter).loadBooks(filter.key,
                    filter.name,
                    filter.url,12);
            bookFilter = filter;
            page = 1;
        }
    }
    /**
     * Each call shows a new dialog through the fragment manager under the tag "chapter".
     */
    public void showChapterSelect(String url)
    {
        ChapterSelectDia dia=ChapterSelectDia.newInstance(url);
        dia.show(getFragmentManager(),"chapter");
    }

    /**
     * The presenter is created only if none exists, and before the listeners that cast it to
     * MarkContract.MarkPresenter are attached.
     */
    @Override
    protected void initViews() {

        boolean hideTitle = false;
        Bundle b=getArguments();
        if(b!=null)
            hideTitle=b.getBoolean("title");
        recyclerView = (RecyclerView) findView(R.id.rv);
        final LinearLayout lineBg = (LinearLayout) findView(R.id.ll_bg);
        if(ThemeUtils.isChildTheme()){
            lineBg.setBackgroundColor(getResources().getColor(R.color.child_bg_light_orange));
        }else{
            lineBg.setBackgroundColor(Resources.getSystem().getColor(android.R.color.white));
        }

        // The guard keeps a repeated initViews from registering twice, which EventBus rejects with
        // an exception; the matching unregister is in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if(presenter==null)
        presenter=new BookCenterPresenter(this);
        showEmpty(getString(R.string.pep_loading));
        // Two columns on phones and three on tablets; with the child theme, tablets also get a
        // drawable divider between rows.
        if (!TabletChecker.isTablet(getContext())) {
            layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        } else {
            layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        }
        recyclerView.setLayoutManager(layoutManager);
        if(ThemeUtils.isChildTheme() && TabletChecker.isTablet(getContext())){
            DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
            itemDecoration.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.divider_item_decoration));
            recyclerView.addItemDecoration(itemDecoration);
        }
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setEnableLoadMore(true);
        // Refresh re-reads the filter from the session through reloadBooks, so a filter chosen in
        // the popup is replaced by the session's stage and subject. finishRefresh(2000) closes the
        // header after two seconds at most, and onDataReady closes it sooner if the result arrives
        // first.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                adapter.ensureHostList();
                page = 1;
                reloadBooks();
                refreshlayout.finishRefresh(2 * 1000);
            }
        });
        // After a refresh, page is 1, so the first pull-up requests page 2 with the current
        // bookFilter. The footer closes after two seconds at most, or earlier in appendBooks.
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                page++;

                ((MarkContract.MarkPresenter) presenter).loadBooksPage(bookFilter==null?null:bookFilter.key,
                        bookFilter==null?null:bookFilter.name,
                        bookFilter==null?null:bookFilter.url,page,12);
                refreshlayout.finishLoadMore(2 * 1000);
            }
        });
        setupAdapter();
        // The title layout is hidden before setupTitleBar runs. That method styles the bar but
        // never changes the title layout's visibility, so a hidden title stays hidden.
        if(hideTitle){
            titleBar.getTitleLayout().setVisibility(View.GONE);
        }
        setupTitleBar();
    }

    /**
     * Skipped when the base class supplied no title bar. Otherwise the right button becomes the
     * filter button, 30dp tall (60 px at density 2.0, truncated to int). When SzjcSdk.themeColor
     * is set, it and SzjcSdk.textColor replace the white bar and black title set earlier; both
     * strings go through Color.parseColor.
     */
    private void setupTitleBar() {
        if (titleBar != null) {
            titleBar.getRightButton().setText("筛选");
            if(ThemeUtils.isChildTheme()){
                ThemeUtils.applyCustomFont(getContext(), titleBar.getRightButton());
            }
            titleBar.getRightButton().setTextColor(getResources().getColor(R.color.ux_color_white));
            titleBar.getRightButton().setBackgroundColor(Color.parseColor("#38a6cb"));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)titleBar.getRightButton().getLayoutParams();
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            titleBar.getRightButton().setLayoutParams(layoutParams);
            titleBar.getTitleLayout().setBackgroundColor(getResources().getColor(R.color.ux_color_white));
            titleBar.getTitleView().setTextColor(getResources().getColor(R.color.black));
            titleBar.getRightButton().setVisibility(View.VISIBLE);
            titleBar.getLeftView().setVisibility(View.INVISIBLE);
            headerView.getRightLayout().setVisibility(View.VISIBLE);
            titleBar.getTitleView().setText(R.string.bookcenter);

            titleBar.getRightButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    showFilterPop();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            if (SzjcSdk.themeColor != null) {
                titleBar.getTitleView().setTextColor(Color.parseColor(SzjcSdk.textColor));
                titleBar.getTitleLayout().setBackgroundColor(Color.parseColor(SzjcSdk.themeColor));
            }
        }
    }

    /**
     * The TitleBar is kept in headerView so that setupTitleBar can reach its right layout.
     */
    @Override
    public CustomDialogView createTitleBar() {
        headerView=new TitleBar(getActivity());
        return headerView;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Each tap starts a new background DataLoadThread and opens a new popup below titleContainer
     * without waiting for that thread. The popup gets the current bookFilter and the child-theme
     * flag.
     */
    public void showFilterPop() {
            startSyncTask();
            filterPop = new BookFilterPop(getActivity(), bookFilter, ThemeUtils.isChildTheme());
            filterPop.showAsDropDown(titleContainer);
    }
   /**
    * Each call starts a new thread, and nothing here joins or tracks it.
    */
   public  static  void startSyncTask()
    {
        Thread thread = new DataLoadThread();
        thread.start();
    }
    /**
     * autoRefresh triggers the refresh listener, which calls reloadBooks. That method rebuilds
     * bookFilter from the session the same way, so the value assigned here and the one set there
     * agree.
     */
    public void reloadWithFilter()
    {
        refreshLayout.autoRefresh();
        if (!TextUtils.isEmpty(SessionManager.getInstance().getUserStage()))
            bookFilter = new StringTriple(null, SessionManager.getInstance().getUserStage(),SessionManager.getInstance().getSubjectCode());
        else
            bookFilter = null;
    }
    /**
     * Rebuilds bookFilter from the session, null when the stage is empty, and requests the first
     * page with it. It does not reset page; the refresh listener does that before calling it.
     */
    public void reloadBooks() {
        if (!TextUtils.isEmpty(SessionManager.getInstance().getUserStage()))
            bookFilter = new StringTriple(null, SessionManager.getInstance().getUserStage(),SessionManager.getInstance().getSubjectCode());
        else
            bookFilter = null;
        ((MarkContract.MarkPresenter) presenter).loadBooks(bookFilter==null?null:bookFilter.key,
                bookFilter==null?null:bookFilter.name,
                bookFilter==null?null:bookFilter.url,12);
    }


}
