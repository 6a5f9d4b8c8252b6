/*
 * Shows the user's downloaded books in a vertical staggered grid with pull-to-refresh and a
 * normal/edit mode switch. initData sets up the title bar, a BookShelfPresenter bound to this
 * fragment, the grid (2 columns in portrait, otherwise 3) and the refresh listener, then calls
 * loadData, which asks the presenter for the shelf. When the base fragment reports data ready,
 * onDataReady builds the BookAdapter on the first call and afterwards only hands it the new list.
 * The editMode field (1 normal, 2 edit) is shared by the presenter requests, the adapter and the
 * refresh listener. EventBus subscriptions, registered in onActivityCreated and removed in
 * onDestroy, switch edit mode (BoolFlag), react to downloads (DownloadTask) and trigger reloads
 * (Placeholder).
 */
package com.dorlavio.szjc.sdk.read.fragment;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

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
import com.dorlavio.szjc.sdk.read.presenter.BookShelfPresenter;
import com.dorlavio.szjc.sdk.read.presenter.PageContract;
import com.dorlavio.szjc.sdk.util.ThemeUtils;
import com.dorlavio.szjc.sdk.view.EditTitleBar;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@NBSInstrumented
public final class MyBookFragment extends PepBaseFragment implements PageContract.PageListView {

    /**
     * Kept as a field so onConfigurationChanged can change the column count in place instead of
     * building a new layout manager.
     */
    private StaggeredGridLayoutManager layoutManager;
    // 1 = normal mode, 2 = edit mode
    private int editMode = 1;
    /**
     * Stays null until the first onDataReady call, so most methods below check it before use.
     */
    private BookAdapter adapter;
    /**
     * Assigned in initViews; initData dereferences it, so initViews must have run before initData.
     */
    RecyclerView recyclerView;
    /**
     * Created in createTitleBar; configureTitleBar relies on it being set by then.
     */
    private EditTitleBar editBarView;

    /**
     * Passes the base class's untyped list on to onDataLoaded, whose body is empty in this class,
     * so the call currently has no effect. The cast is unchecked.
     */
    @Override
    protected void onItemUpdated(Object localData, int page) {
        onDataLoaded((List<BookBean>) localData, page);
    }

    /**
     * Same as newInstanceWithTitle(false), so initData hides the title bar.
     */
    public static MyBookFragment newInstance() {
        return newInstanceWithTitle(false);
    }

    /**
     * The flag travels in the fragment arguments under "isShowTitle", which initData reads back;
     * arguments are kept by Android when the fragment is recreated.
     */
    public static MyBookFragment newInstanceWithTitle(boolean isShowTitle) {
        Bundle args = new Bundle();
        args.putBoolean("isShowTitle", isShowTitle);

        MyBookFragment fragment = new MyBookFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle saveInstance) {
        // Tracing starts before super.onCreate so that the base class's creation work falls inside
        // the traced span.
        NBSTraceEngine.startTracingInFragment(getClass().getName());

        super.onCreate(saveInstance);

        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle saveInstance) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),
                "com.dorlavio.szjc.sdk.read.fragment.MyBookFragment", viewGroup);

        // The view comes from the base fragment; this override only brackets it with the
        // view-creation tracing calls.
        View view = super.onCreateView(layoutInflater, viewGroup, saveInstance);

        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(),
                "com.dorlavio.szjc.sdk.read.fragment.MyBookFragment");

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // EventBus throws if the same subscriber is registered twice, and onActivityCreated can
        // run again for a fragment instance that survives, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    @Override
    protected void initData() {
        // Missing arguments count as false, so a fragment built with a bare constructor hides the
        // title.
        boolean isShow = getArguments() != null ? getArguments().getBoolean("isShowTitle", false) : false;
        if (isShow) {
            configureTitleBar();
        } else if (titleBar != null) {
            titleBar.hide();
        }
        // An existing presenter is reused, so running initData again does not replace it.
        if (null == presenter) {
            presenter = new BookShelfPresenter(this);
        }

        // This String overload comes from the base fragment; the boolean overload further down
        // only toggles the adapter's download setting.
        showLoading(getString(R.string.pep_loading));
        // Only ORIENTATION_PORTRAIT gives 2 columns; landscape and an undefined orientation both
        // give 3.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        } else {
            layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        }
        recyclerView.setLayoutManager(layoutManager);
        // Only the child theme gets a divider, drawn with the shape_divider_item_decoration
        // drawable.
        if (ThemeUtils.isChildTheme()) {
            DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.shape_divider_item_decoration);
            itemDecoration.setDrawable(drawable);
            recyclerView.addItemDecoration(itemDecoration);
        }
        refreshLayout.setEnableRefresh(true);
        // In edit mode (editMode 2) a pull does not reload the shelf, so the list being edited is
        // not replaced; the header is closed either way.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                if (editMode == 1) {
                    if (adapter != null) {
                        adapter.updateHostListIfNeeded();
                    }
                    ((PageContract.PageView) presenter).loadBookShelfByStatus(editMode);
                }

                // The header closes after a fixed 2000 ms delay, whatever the state of the load.
                refreshLayout.finishRefresh(2000);
            }
        });
        loadData();
    }

    /**
     * Applies default black text on a white bar first, then replaces both colors when
     * SzjcSdk.themeColor is set. Only themeColor is checked for null, but Color.parseColor throws
     * on a null or malformed string, so SzjcSdk.textColor must then be valid too.
     */
    private void configureTitleBar() {

        titleBar.getTitleView().setText("我的教材");
        // INVISIBLE keeps the button's layout space, so the title does not shift.
        titleBar.getConfirmButton().setVisibility(View.INVISIBLE);
        titleBar.getTitleView().setTextColor(getResources().getColor(R.color.black));
        titleBar.getRootView().setBackgroundColor(getResources().getColor(R.color.ux_color_white));

        if (null != SzjcSdk.themeColor) {
            titleBar.getTitleView().setTextColor(Color.parseColor(SzjcSdk.textColor));
            titleBar.getRootView().setBackgroundColor(Color.parseColor(SzjcSdk.themeColor));
        }

        // The edit icon and the cancel button swap visibility, so only one of them shows at a
        // time.
        editBarView.getContentView().setVisibility(View.VISIBLE);
        editBarView.getEditImage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                setEditMode(true);
                editBarView.getEditImage().setVisibility(View.GONE);
                editBarView.getCancelButton2().setVisibility(View.VISIBLE);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        editBarView.getCancelButton2().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                setEditMode(false);
                editBarView.getEditImage().setVisibility(View.VISIBLE);
                editBarView.getCancelButton2().setVisibility(View.GONE);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void edit(BoolFlag modeEnabled) {
        setEditMode(modeEnabled.isEnabled());
    }

    /**
     * Does nothing before the adapter exists, and editMode keeps its old value then. Each call
     * sets the adapter's mode and rebinds every item.
     */
    public void setEditMode(boolean isEditMode) {
        if (null == adapter) {
            return;
        }
        if (isEditMode) {
            editMode = 2;
            adapter.setViewMode(editMode);
            adapter.notifyDataSetChanged();
        } else {
            editMode = 1;
            adapter.setViewMode(editMode);
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    protected void onDataReady() {
        if (adapter == null) {
            adapter = new BookAdapter((List<BookBean>) data, getActivity(), new PathCallback() {
                @Override
                public void onPath(String path) {
                    showChapterDialog(path);
                }
            });
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setViewMode(editMode);
            adapter.updateBooks((List<BookBean>) data);
        }
    }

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
     * Empty hook that receives the list passed to onItemUpdated.
     */
    protected void onDataLoaded(List<BookBean> booksList, int page) {

    }

    @Override
    protected void initViews() {
        // findView comes from the base fragment and is assumed to return the inflated
        // R.layout.frag_mybook_pep views.
        recyclerView = (RecyclerView) findView(R.id.rv);
        LinearLayout llBg = (LinearLayout) findView(R.id.ll_bg);
        if (ThemeUtils.isChildTheme()) {
            llBg.setBackgroundColor(getResources().getColor(R.color.child_bg_light_orange));
        } else {
            // Resources.getSystem() gives the framework's resources, which is enough for the
            // built-in white.
            llBg.setBackgroundColor(Resources.getSystem().getColor(android.R.color.white));
        }
    }

    @Override
    public void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public CustomDialogView createTitleBar() {
        editBarView = new EditTitleBar(getContext());
        return editBarView;
    }

    @Override
    public TitleView2 createEmptyView() {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onActivityCreated.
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

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),
                "com.dorlavio.szjc.sdk.read.fragment.MyBookFragment");
        super.onResume();

        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
                "com.dorlavio.szjc.sdk.read.fragment.MyBookFragment");
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downloadEvent(DownloadTask downloadTask) {
        if (downloadTask.title != null && downloadTask.getTaskId() == 1 && downloadTask.getState() == 1) {
            ((PageContract.PageView) presenter).loadBookShelfByStatus(editMode);
        }
        if (adapter != null) {
            if (downloadTask.title != null) {
                adapter.onDownloadEvent(downloadTask);
            }
        }
    }

    /**
     * Called from the adapter's PathCallback; opens ChapterSelectDia for that path under the tag
     * "chapter".
     */
    public void showChapterDialog(String path) {
      ChapterSelectDia.newInstance(path).show(getFragmentManager(), "chapter");
    }

    @Override
    public void showLoading(boolean isLoading) {
        if (adapter != null) {
            adapter.setDownloadEnabled(isLoading);
        }
    }

    @Override
    public void showEmptyView() {
        if (loadingView != null) {
            loadingView.setTitle("你还没有教材哦，赶紧去教材中心下载吧");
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
        showLoading();
    }

    /**
     * Used by initData and by each Placeholder event. autoRefresh plays the header animation, and
     * the refresh library also fires the listener set in initData, so in normal mode loadBookShelf
     * here and loadBookShelfByStatus there may both be requested.
     */
    public void loadData() {
        refreshLayout.autoRefresh();
        if (adapter != null) {
            adapter.updateHostListIfNeeded();
        }
        ((PageContract.PageView) presenter).loadBookShelf(editMode);
    }

    /**
     * Any posted Placeholder reloads the shelf, whatever its contents.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(Placeholder placeholder) {
        loadData();
    }

    @Override
    public void onPause() {
        // The pause tracking records whether the fragment is currently visible.
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance()
                .fragmentSessionStarted(getClass().getName(), "com.dorlavio.szjc.sdk.read.fragment.MyBookFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.dorlavio.szjc.sdk.read.fragment.MyBookFragment");
    }

}
