/*
 * Shows the periodical center as a grid of two or three columns, with pull-to-refresh, load-more
 * and a year filter popup in the title bar. initViews wires the PeriodicalCenterPresenter, the
 * EventBus registration and the refresh listeners, and initData issues the first load. Full
 * results reach onDataReady, which replaces the adapter's list and, on the first load that has
 * items, collects the distinct per_year values the popup offers. Extra results go through
 * onItemUpdated into appendBooks. Two bus events drive the screen: a NameHolder applies a filter
 * text, and a ToggleState shows or hides a wait view on the main thread.
 */
package com.dorlavio.szjc.sdk.read.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.base.PepBaseFragment;
import com.dorlavio.szjc.sdk.base.view.CustomDialogView;
import com.dorlavio.szjc.sdk.base.view.TitleView2;
import com.dorlavio.szjc.sdk.bean.CenterPeriodicalBean;
import com.dorlavio.szjc.sdk.event.NameHolder;
import com.dorlavio.szjc.sdk.event.ToggleState;
import com.dorlavio.szjc.sdk.read.adapter.QiKanBookCenterAdapter;
import com.dorlavio.szjc.sdk.read.dia.YearFilterPopup;
import com.dorlavio.szjc.sdk.read.presenter.PeriodicalCenterPresenter;
import com.dorlavio.szjc.sdk.read.presenter.TextbookContract;
import com.dorlavio.szjc.sdk.read.utils.TabletChecker;
import com.dorlavio.szjc.sdk.sync.DataLoadThread;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.sdk.view.LoadingView2;
import com.dorlavio.szjc.sdk.view.TitleBar;
import com.velvalix.frame.thread.ThreadHelper;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CenterQiKanBookFragment extends PepBaseFragment implements TextbookContract.TextbookListView {

    private StaggeredGridLayoutManager layoutManager;
    private RecyclerView recyclerView;

    QiKanBookCenterAdapter adapter;

    private TitleBar headerView;
    int page;
    YearFilterPopup filterPop;
    /**
     * Current filter; each NameHolder event replaces it, and it is handed to YearFilterPopup when
     * the popup opens.
     */
    NameHolder periodicalFilter;
    /**
     * Distinct per_year values, newest first, filled by collectYears and passed to the year popup.
     */
    List<Integer> years=new ArrayList<>();

    /**
     * Receives further results; the unchecked cast fails with a ClassCastException if the object
     * is not a List.
     */
    @Override
    protected void onItemUpdated(Object data, int page) {
        appendBooks((List<CenterPeriodicalBean>)data,page);
    }


    public static CenterQiKanBookFragment newInstance(boolean hideTitle)
    {
        CenterQiKanBookFragment myBookFragment=new CenterQiKanBookFragment();
        Bundle b=new Bundle();
        b.putBoolean("title",hideTitle);
        myBookFragment.setArguments(b);
        return myBookFragment;
    }

    /**
     * When a user stage exists, the filter is a NameHolder built from null; otherwise it stays
     * null and loadTextbook receives null.
     */
    @Override
    protected void initData() {
        if (!TextUtils.isEmpty(SessionManager.getInstance().getUserStage()))
            periodicalFilter = new NameHolder(null);
        ((TextbookContract.TextbookPresenter) presenter).loadTextbook(periodicalFilter!=null?periodicalFilter.text:null);
    }

    private void setupAdapter() {
        adapter = new QiKanBookCenterAdapter(getActivity());
        recyclerView.setAdapter(adapter);
    }

    /**
     * years is filled only while it is still empty, so the first load that carries periodicals
     * fixes the list the popup offers. Later refreshes and filtered results leave it unchanged.
     */
    @Override
    protected void onDataReady() {
        if (adapter == null) {
            setupAdapter();
        }
        adapter.setPeriodicals((List) data);
        if(years.size()==0)
            collectYears((List<CenterPeriodicalBean>) data);
        refreshLayout.finishRefresh();
        if(data==null||((List) data).isEmpty())
        {
            showLoading(getString(R.string.pep_no_book));
        }
    }
    /**
     * Parses each per_year with Integer.valueOf, so a value that is not a whole number throws
     * NumberFormatException. The HashSet drops duplicates, the TreeSet sorts them ascending and
     * the final reverse puts the newest first. For example, 2019, 2021, 2019, 2020 give years
     * 2021, 2020, 2019.
     */
    private void  collectYears(List<CenterPeriodicalBean> list)
    {
        years.clear();
        int[]  y=new int[list.size()];
        for (int i=0;i<list.size();i++)
        {
            y[i]=Integer.valueOf(list.get(i).getPer_year());
        }

        Set<Integer> integerSet = new HashSet<>(); //无序
        for (int i = 0; i < y.length; i++) {
            integerSet.add(y[i]);
        }
        Integer[] ys = new TreeSet<>(integerSet).toArray(new Integer[0]); //转数组
        int[] bs = new int[ys.length];
        for (int i=0; i<ys.length; i++){
            bs[i] = (int)ys[i];

        }
        for (int b:bs) {
            years.add(b);
        }
        Collections.reverse(years);
    }
    /**
     * Appends the results to the adapter and closes the load-more footer before its 2-second cap.
     */
    protected void appendBooks(List<CenterPeriodicalBean> periodicals, int page) {
        if (adapter == null) {
            setupAdapter();
        }
        adapter.appendPeriodicals(periodicals);
        refreshLayout.finishLoadMore();
        if (periodicals != null && (!periodicals.isEmpty())) {
            int size = periodicals.size();
        }
    }


    @Override
    public int getLayoutId() {
        return R.layout.frag_mybook_pep;
    }

    /**
     * Applies the posted text at once and keeps the holder for the next popup. Before the
     * presenter exists, the event is dropped; it runs on the posting thread.
     */
    @Subscribe
    public void onFilterEvent(NameHolder filter)
    {
        if (presenter != null) {
            ((TextbookContract.TextbookPresenter) presenter).loadTextbook(filter.text);
            periodicalFilter = filter;
        }
    }

    @Override
    protected void initViews() {
        boolean hideTitle = false;
        Bundle b=getArguments();
        if(b!=null)
            hideTitle=b.getBoolean("title");
        recyclerView = (RecyclerView) findView(R.id.rv);
        // The guard avoids the exception EventBus throws on a second registration; onDestroy
        // unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if(presenter==null)
            presenter=new PeriodicalCenterPresenter(this);
        // showEmpty sets the loading text, and the view is hidden right away. From then on, only
        // ToggleState events show or hide it.
        showEmpty(getString(R.string.pep_loading));
        emptyView.hide();
            // Two columns on phones, three on tablets.
            if (!TabletChecker.isTablet(getContext())) {
                layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            } else {
                layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
            }
        recyclerView.setLayoutManager(layoutManager);
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setEnableLoadMore(true);
        // The adapter's ensurePicHosts runs first. Then reloadData rebuilds the filter from the
        // session, replacing a filter applied through a NameHolder event. The header closes after
        // two seconds at most, or sooner in onDataReady.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                adapter.ensurePicHosts();
                page = 1;
                reloadData();
                refreshlayout.finishRefresh(2 * 1000);
            }
        });
        // Requests with a null filter text; the footer closes after two seconds at most, or when
        // appendBooks runs.
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                page++;
                ((TextbookContract.TextbookPresenter) presenter).loadTextbook(null);
                refreshlayout.finishLoadMore(2 * 1000);
            }
        });
        setupAdapter();
        // The title layout is hidden before setupTitleBar, which styles the bar but leaves the
        // title layout's visibility alone.
        if(hideTitle){
            titleBar.getTitleLayout().setVisibility(View.GONE);
        }
        setupTitleBar();
    }

    /**
     * Skipped without a title bar. The right button becomes a 30dp filter button that opens the
     * year popup, and SzjcSdk.themeColor and SzjcSdk.textColor, when a theme color is set, replace
     * the default white bar and black title.
     */
    private void setupTitleBar() {
        if (titleBar != null) {
            titleBar.getRightButton().setText(getString(R.string.pep_book_filter));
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
            titleBar.getTitleView().setText("期刊中心");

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

    @Override
    public CustomDialogView createTitleBar() {
        headerView=new TitleBar(getActivity());
        return headerView;
    }

    @Override
    public TitleView2 createEmptyView() {
        LoadingView2 emptyView=new LoadingView2(getContext());
        return emptyView;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The popup gets the stored filter and the years list; before the first load with items, that
     * list is empty. The background DataLoadThread starts first, and the popup does not wait for
     * it.
     */
    public void showFilterPop() {
            startSyncTask();
            filterPop = new YearFilterPopup(getActivity(), periodicalFilter,years);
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
     * Rebuilds the filter from the session, null without a stage, and reloads with its text.
     */
    public void reloadData() {
        if (!TextUtils.isEmpty(SessionManager.getInstance().getUserStage()))
            periodicalFilter = new NameHolder(null);
        else
            periodicalFilter = null;
        ((TextbookContract.TextbookPresenter) presenter).loadTextbook(periodicalFilter!=null?periodicalFilter.text:null);
    }
    /**
     * Subscribers without a thread mode run on the posting thread, so the view change is posted to
     * the main thread through ThreadHelper. An active state shows the wait text, and an inactive
     * one hides the view.
     */
    @Subscribe
    public void onLoadEvent(final ToggleState state)
    {
        ThreadHelper.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if(state.isActive()) {
                    showEmpty("请稍等...");
                }
                else
                {
                    emptyView.hide();
                }
            }
        });
    }

}
