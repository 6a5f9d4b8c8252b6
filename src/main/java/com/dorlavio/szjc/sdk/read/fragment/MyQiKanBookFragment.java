/*
 * Shows the user's downloaded periodicals as a staggered grid and switches the grid between list
 * mode and edit mode. The presenter loads or filters pages; the base class then calls onDataReady,
 * which creates the BookAdapter once and afterwards only hands it new book lists. layoutMode is
 * the shared state: the title-bar buttons, BoolFlag events and the parent pager all change it
 * through setScreenMode, and every presenter request passes it along. Reloads start from
 * pull-to-refresh, Placeholder events and finished DownloadTask events. EventBus is registered in
 * onActivityCreated and unregistered in onDestroy.
 */
package com.dorlavio.szjc.sdk.read.fragment;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.base.PepBaseFragment;
import com.dorlavio.szjc.sdk.base.view.CustomDialogView;
import com.dorlavio.szjc.sdk.base.view.TitleView2;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.bean.JumpEvent;
import com.dorlavio.szjc.sdk.event.BoolFlag;
import com.dorlavio.szjc.sdk.event.DownloadTask;
import com.dorlavio.szjc.sdk.event.Placeholder;
import com.dorlavio.szjc.sdk.read.adapter.BookAdapter;
import com.dorlavio.szjc.sdk.read.callback.PathCallback;
import com.dorlavio.szjc.sdk.read.dia.ChapterSelectDia;
import com.dorlavio.szjc.sdk.read.presenter.BookListContract;
import com.dorlavio.szjc.sdk.read.presenter.BookUpdatePresenter;
import com.dorlavio.szjc.sdk.view.EditTitleBar;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 书籍列表的fragment
 */
@NBSInstrumented
public final class MyQiKanBookFragment extends PepBaseFragment implements BookListContract.BookListView {
    /**
     * Assigned in initViews, so initData can only run after initViews has filled it.
     */
    RecyclerView recyclerView;

    /**
     * Holds the EditTitleBar built in createTitleBar; setupTitleBar needs this reference to reach
     * the edit and cancel buttons.
     */
    private EditTitleBar emptyView2;

    /**
     * Kept as a field so onConfigurationChanged can change the column count on the same manager
     * instead of building a new one.
     */
    private StaggeredGridLayoutManager layoutManager;
    /**
     * Stays null until the first onDataReady; every method that touches it, except
     * notifyDataChanged, checks for null first.
     */
    private BookAdapter adapter;
    // 1：列表模式，2：编辑模式
    private int layoutMode = 1;


    /**
     * Builds the fragment with the title bar hidden.
     */
    public static MyQiKanBookFragment newInstance() {
        return newInstance(false);
    }

    /**
     * The flag is stored under "isShowTitle", the key initData reads back.
     */
    public static MyQiKanBookFragment newInstance(boolean showTitle) {
        Bundle args = new Bundle();
        args.putBoolean("isShowTitle", showTitle);
        MyQiKanBookFragment fragment = new MyQiKanBookFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Wraps the lifecycle call with instrumentation begin and end markers; onCreateView, onResume,
     * onStart and onPause follow the same pattern.
     */
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(MyQiKanBookFragment.class.getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(MyQiKanBookFragment.class.getName());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(MyQiKanBookFragment.class.getName(), "com.dorlavio.szjc.sdk.read.fragment.MyQiKanBookFragment", container);
        View localView = super.onCreateView(inflater, container, savedInstanceState);
        NBSFragmentSession.fragmentOnCreateViewEnd(MyQiKanBookFragment.class.getName(), "com.dorlavio.szjc.sdk.read.fragment.MyQiKanBookFragment");
        return localView;
    }

    /**
     * The isRegistered check avoids a second registration if this callback runs again for the same
     * instance, since EventBus rejects registering a subscriber twice.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    /**
     * Sets up the title bar, presenter, grid and refresh listener, then starts the first load
     * through refreshData.
     */
    @Override
    protected void initData() {
        //true 表示显示标题栏
        boolean isShowTitle = getArguments() != null && getArguments().getBoolean("isShowTitle", false);
        if (isShowTitle) {
            setupTitleBar();
        } else if (titleBar != null) {
            titleBar.hide();
        }

        // An existing presenter is reused, so repeated initData calls keep the same presenter.
        if (presenter == null) {
            presenter = new BookUpdatePresenter(this);//presenter取空注意判断
        }
        showLoading(getString(R.string.pep_loading));

        // Portrait gives 2 columns and any other orientation gives 3; onConfigurationChanged keeps
        // the same mapping.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        } else {
            layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        }
        recyclerView.setLayoutManager(layoutManager);

        refreshLayout.setEnableRefresh(true);//启用下拉刷新
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {//允许下拉刷新
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {

                // In edit mode (layoutMode 2) a pull does not reload, so books being edited are
                // not swapped out; the spinner still ends after 2000 ms either way.
                if (layoutMode == 1) {
                    if (adapter != null) {
                        adapter.setPeriodicalMode("periodical");
                    }

                    ((BookListContract.BookPageView) presenter).filterBookPage(layoutMode);//下拉刷新
                }
                refreshlayout.finishRefresh(2000);//2秒后加载完毕
            }
        });
        // Runs last, after the listener is attached and the presenter exists, because refreshData
        // calls the presenter.
        refreshData();
    }

    /**
     * Applies the default black-on-white colours first and overrides them with the SDK theme only
     * when themeColor is set. The edit and cancel buttons take each other's place on screen.
     */
    private void setupTitleBar() {
        titleBar.getTitleView().setText("我的教材");
        titleBar.getConfirmButton().setVisibility(View.INVISIBLE);
        titleBar.getTitleView().setTextColor(getResources().getColor(R.color.black));
        titleBar.getRootView().setBackgroundColor(getResources().getColor(R.color.ux_color_white));
        if (SzjcSdk.themeColor != null) {
            titleBar.getTitleView().setTextColor(Color.parseColor(SzjcSdk.textColor));
            titleBar.getRootView().setBackgroundColor(Color.parseColor(SzjcSdk.themeColor));
        }

        emptyView2.getContentView().setVisibility(View.VISIBLE);
        emptyView2.getEditImage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                setScreenMode(true);
                emptyView2.getEditImage().setVisibility(View.GONE);
                emptyView2.getCancelButton2().setVisibility(View.VISIBLE);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        emptyView2.getCancelButton2().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                setScreenMode(false);
                emptyView2.getEditImage().setVisibility(View.VISIBLE);
                emptyView2.getCancelButton2().setVisibility(View.GONE);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    /**
     * Delivered on the main thread, so it may touch the adapter directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void edit(BoolFlag flag) {
        setScreenMode(flag.isEnabled());
    }

    /**
     * Does nothing until the adapter exists, so a mode request that arrives before the first data
     * is dropped and layoutMode keeps its value. Otherwise it stores the mode and redraws every
     * item so the adapter's item views follow it.
     */
    public void setScreenMode(boolean selected) {
        if (adapter == null) {
            return;
        }
        if (selected) {
            layoutMode = 2;
            adapter.setViewMode(layoutMode);
            adapter.notifyDataSetChanged();
        } else {
            layoutMode = 1;
            adapter.setViewMode(layoutMode);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * The base class supplies untyped data; the cast assumes a List of BookBean.
     */
    @Override
    protected void onItemUpdated(Object data, int pageIndex) {
        appendBooks((List<BookBean>) data, pageIndex);
    }

    protected void appendBooks(List<BookBean> books, int pageIndex) {
    }

    /**
     * On the first call the adapter is built over the current data, with a callback that opens the
     * chapter dialog for the string it reports. Later calls reapply the current layoutMode before
     * replacing the list, so an edit mode set earlier survives a reload.
     */
    @Override
    protected void onDataReady() {
        if (adapter == null) {
            adapter = new BookAdapter((List) data, getActivity(), new PathCallback() {
                @Override
                public void onPath(String path) {
                    openChapterSelect(path);
                }
            });

            adapter.setPeriodicalMode("periodical");
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setViewMode(layoutMode);
            adapter.updateBooks((List) data);
        }
    }


    /**
     * Only the span count changes; notifyDataSetChanged makes the existing items lay out again in
     * the new number of columns.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (layoutManager != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutManager.setSpanCount(2);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                layoutManager.setSpanCount(3);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Must run before setupTitleBar, since that method reads emptyView2.
     */
    @Override
    public CustomDialogView createTitleBar() {
        emptyView2 = new EditTitleBar(getContext());
        return emptyView2;
    }

    /**
     * No separate empty view is supplied; showEmptyView shows the empty message in loadingView
     * instead.
     */
    @Override
    public TitleView2 createEmptyView() {
        return null;
    }

    @Override
    protected void initViews() {
        recyclerView = (RecyclerView) findView(R.id.rv);
    }


    /**
     * Requires onDataReady to have created the adapter already.
     */
    @Override
    public void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.frag_mybook_pep;
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(MyQiKanBookFragment.class.getName(), "com.dorlavio.szjc.sdk.read.fragment.MyQiKanBookFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(MyQiKanBookFragment.class.getName(), "com.dorlavio.szjc.sdk.read.fragment.MyQiKanBookFragment");
    }


    /**
     * Ignores events without a title. Task id 1 with state 1 triggers a filtered reload in the
     * current mode, and the adapter then receives the event so it can update its items.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downloadEvent(DownloadTask event) {
        if (event.title != null) {
            if (event.getTaskId() == 1 && event.getState() == 1) {
                ((BookListContract.BookPageView) presenter).filterBookPage(layoutMode);

            }
        }

        if (adapter != null && event.title != null) {
            adapter.onDownloadEvent(event);
        }
    }


    /**
     * Receives the string reported by the adapter's PathCallback and shows the chapter dialog
     * under the tag "chapter".
     */
    public void openChapterSelect(String bookId) {
        ChapterSelectDia.newInstance(bookId).show(getFragmentManager(), "chapter");
    }

    /**
     * This overload takes a boolean and passes it to the adapter's download switch; the string
     * overload used in initData is a different method.
     */
    @Override
    public void showLoading(boolean mode) {
        if (this.adapter != null) {
            adapter.setDownloadEnabled(mode);
        }
    }


    /**
     * Reuses loadingView as an empty-state prompt. Tapping it posts a JumpEvent with action
     * "load_jczx", which the parent QiKanBookFragment uses to move its pager.
     */
    @Override
    public void showEmptyView() {
        if (loadingView != null) {
            loadingView.setTitle("你还没有期刊哦，赶紧去期刊中心下载吧");
            loadingView.setVisible(true);
            loadingView.setProgress(R.drawable.go);
            loadingView.setStyle(getActivity().getResources().getColor(R.color.pep_main));
            loadingView.setAlpha(14.0F);
            loadingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);

                    JumpEvent jumpEvent = new JumpEvent(1);
                    jumpEvent.setAction("load_jczx");

                    EventBus.getDefault().post(jumpEvent);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }
        // Runs even when loadingView is null, so the loading state always ends.
        this.hideLoading();
    }


    /**
     * Starts the refresh animation, asks the adapter to refresh its host list if it exists, then
     * asks the presenter for the first page in the current layoutMode.
     */
    public void refreshData() {
        refreshLayout.autoRefresh();
        if (adapter != null) {
            adapter.updateHostListIfNeeded();
        }
        ((BookListContract.BookPageView) presenter).loadBookPage(layoutMode);

    }


    /**
     * Lets any component force a full reload by posting a Placeholder on the bus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(Placeholder placeholder) {
        refreshData();
    }

    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(MyQiKanBookFragment.class.getName(), isVisible());
        super.onPause();
    }

    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(MyQiKanBookFragment.class.getName(), "com.dorlavio.szjc.sdk.read.fragment.MyQiKanBookFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(MyQiKanBookFragment.class.getName(), "com.dorlavio.szjc.sdk.read.fragment.MyQiKanBookFragment");
    }
}
