/*
 * Supplies a fragment base that builds the same frame as the activity base. The frame has a title
 * container, a content container that is wrapped by default in a pull-to-refresh layout, and
 * hidden loading, empty and bottom overlays. onCreateView builds the root view once and caches it;
 * later calls reuse it after detaching it from its old parent. onActivityCreated then runs
 * initViews before initData. Data callbacks hide the overlays and call onDataReady or
 * onItemUpdated on the calling thread, and any presenter in the field receives onComplete on
 * destroy. The lifecycle overrides wrap the framework calls with performance-instrumentation
 * session calls.
 */
package com.dorlavio.szjc.sdk.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.base.contract.ViewContracts.CompletionCallback;
import com.dorlavio.szjc.sdk.base.contract.ViewContracts.ListCallback;
import com.dorlavio.szjc.sdk.base.view.CustomDialogView;
import com.dorlavio.szjc.sdk.base.view.IconProgressView;
import com.dorlavio.szjc.sdk.base.view.LoadingDialog;
import com.dorlavio.szjc.sdk.base.view.PlaceholderView;
import com.dorlavio.szjc.sdk.base.view.TitleView2;
import com.dorlavio.szjc.sdk.view.ErrorView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;

/**
 * Base Fragment used for library
 **/
@NBSInstrumented
public abstract class PepBaseFragment<TI, P extends CompletionCallback> extends Fragment implements ListCallback<TI> {
    /**
     * Holds the last value passed to onData, including null.
     */
    protected TI data;
    protected P presenter;

    /*
     * ============================================================================================
     * Layout
     * ============================================================================================
     */
    protected View rootView;
    /**
     * Kept from onCreateView because setupViews inflates the subclass layout with it.
     */
    private LayoutInflater inflater;

    private boolean refreshEnabled;

    protected SmartRefreshLayout refreshLayout;
    protected FrameLayout titleContainer;
    protected FrameLayout contentContainer;
    protected CustomDialogView titleBar;
    protected IconProgressView loadingView;
    protected PlaceholderView bottomView;
    protected TitleView2 emptyView;

    /**
     * Casts to whatever type the caller expects. rootView must already exist, so this works only
     * after onCreateView.
     */
    protected final <E extends View> E findView(int id) {
        return (E) rootView.findViewById(id);
    }

    protected <E extends View> E findViewSafe(int id) {
        return (E) rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The begin and end session calls wrap the whole method, so the timing covers both the
        // first build and the reuse path.
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(), "com.dorlavio.szjc.sdk" +
                ".base.PepBaseFragment", container);
        this.inflater = inflater;
        // The root view is cached in the field. The first call inflates it, and later calls to
        // onCreateView return the same instance.
        if (rootView == null) {
            // attachToRoot is false because the framework adds the returned view to the container
            // itself.
            rootView = inflater.inflate(R.layout.base_view_fragment_pep, container, false);
            titleContainer = (FrameLayout) rootView.findViewById(R.id.base_title);
            contentContainer = (FrameLayout) rootView.findViewById(R.id.base_content);

            // The default here is true, unlike the activity base, so the content container is
            // wrapped unless a subclass overrides isRefreshEnabled. rootView must be a
            // LinearLayout for the casts that follow.
            refreshEnabled = isRefreshEnabled();
            if (refreshEnabled) {
                ((LinearLayout) rootView).removeView(contentContainer);
                refreshLayout = new SmartRefreshLayout(rootView.getContext());
                // Refresh and load-more both start disabled, so the wrapper only provides its
                // header and footer until a subclass enables them.
                refreshLayout.setEnableLoadMore(false);
                refreshLayout.setEnableRefresh(false);
                refreshLayout.setPrimaryColorsId(android.R.color.white, android.R.color.darker_gray);
                refreshLayout.setRefreshHeader(new ClassicsHeader(getContext()).setSpinnerStyle(SpinnerStyle.Translate));
                refreshLayout.setRefreshFooter(new ClassicsFooter(getContext()).setSpinnerStyle(SpinnerStyle.Translate));
                // The content container is re-added inside the wrapper, which goes in at child
                // index 1 with MATCH_PARENT (-1) sizes.
                refreshLayout.addView(contentContainer);
                ((LinearLayout) rootView).addView(refreshLayout, 1, new FrameLayout.LayoutParams(-1, -1));
            }
            // Runs only when rootView is built. A reused rootView keeps its title bar, content and
            // overlays, so they are not made and added again.
            setupViews(getLayoutId());
        } else {
            // A view can have only one parent, so the cached root is removed from its previous
            // container before it is returned for a new one. Adding it while still attached would
            // throw IllegalStateException.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), "com.dorlavio.szjc.sdk.base" +
                ".PepBaseFragment");
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews runs before initData, so data loading can rely on views already being bound.
        initViews();
        initData();
    }

    protected void setupViews(int layoutId) {
        titleBar = createTitleBar();
        loadingView = createLoadingView();
        bottomView = createBottomView();
        emptyView = createEmptyView();
        if (titleBar != null) {
            titleContainer.addView(titleBar.getRootView());
        }

        // Unlike the activity base, this test is > -1, so only -1 means no inner layout. The
        // inflater saved in onCreateView is used with a null parent, so the root element's layout
        // params are not applied.
        if (layoutId > -1) {
            View view = inflater.inflate(layoutId, null);
            contentContainer.addView(view);
        }
        // The overlays are added after the content and start hidden, so whichever one is shown
        // draws on top of it.
        if (bottomView != null) {
            bottomView.hide();
            contentContainer.addView(bottomView.getRootView());
        }
        if (loadingView != null) {
            loadingView.hide();
            contentContainer.addView(loadingView.getRootView());
        }
        if (emptyView != null) {
            emptyView.hide();
            contentContainer.addView(emptyView.getRootView());
        }
    }

    protected PlaceholderView createBottomView() {
        return null;
    }

    protected boolean isRefreshEnabled() {
        return true;
    }

    /*
     * ============================================================================================
     * Data callback
     * ============================================================================================
     */
    protected abstract void initData();

    private LoadingDialog loadingDialog;

    @Override
    public void onData(TI data) {
        // Even null is stored. Only non-null data hides the loading view, dismisses the dialog and
        // calls onDataReady.
        this.data = data;
        if (this.data != null) {
            hideLoading();
            showEmpty();
            onDataReady();
        }
    }

    @Override
    public void onDataAt(TI data, int index) {
        if (data != null) {
            // Null items are dropped, and the base onItemUpdated does nothing.
            onItemUpdated(data, index);
        }
    }

    protected void onItemUpdated(TI data, int index) {
    }

    @Override
    public void showLoading() {
        if (loadingView != null) {
            loadingView.show();
        }
        // showEmpty here only dismisses the loading dialog, so the inline loading view replaces
        // any blocking dialog.
        showEmpty();
    }

    /**
     * Sets the loading title and shows the view, but unlike showLoading() it leaves the dialog
     * alone. Nothing happens when there is no loading view.
     */
    public void showLoading(String hint) {
        if (loadingView != null) {
            loadingView.setTitle(hint);
            loadingView.show();
        }
    }

    protected abstract void onDataReady();

    @Override
    public void hideLoading() {
        if (loadingView != null) {
            loadingView.hide();
        }
    }

    @Override
    public void showEmpty() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Hides the loading view, then shows the empty view with the given subtitle. Nothing happens
     * when createEmptyView returned null.
     */
    public void showEmpty(String empty) {
        if (emptyView != null) {
            hideLoading();
            emptyView.setSubtitle(empty);
            emptyView.show();
        }
    }

    /**
     * Supplies the default loading overlay. It is called during onCreateView, when getActivity is
     * available, and subclasses may override it.
     */
    public IconProgressView createLoadingView() {
        return new ErrorView(getActivity());
    }

    /*
    * ============================================================================================
    * life cycle
    * ============================================================================================
    */
    public abstract int getLayoutId();


    public abstract CustomDialogView createTitleBar();

    public abstract TitleView2 createEmptyView();

    @Override
    public void onDestroy() {
        // Completes the presenter only if a subclass set one.
        if (presenter != null) {
            presenter.onComplete();
        }
        super.onDestroy();
    }

    protected abstract void initViews();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate and the end mark follows it, so the measured span
        // covers the framework's creation.
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public void onPause() {
        // Reports whether the fragment is visible at the moment it pauses.
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), this.isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(), "com.dorlavio.szjc.sdk.ba" +
                "se.PepBaseFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(), "com.dorlavio.szjc.sdk.base" +
                ".PepBaseFragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(), "com.dorlavio" +
                ".szjc.sdk.base.PepBaseFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.dorlavio.szjc.sdk.base" +
                ".PepBaseFragment");
    }

}
