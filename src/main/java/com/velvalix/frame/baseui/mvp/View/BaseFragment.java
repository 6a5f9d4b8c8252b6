/*
 * Builds an MVP fragment whose view is a frame inflated from R.layout.activity_base, with a title
 * container above a content container. Into these it places the subclass's title bar, its inflated
 * layout, and hidden loading and empty views. onCreateView builds that frame only once and caches
 * it. On later calls it detaches the cached root from its old parent so the same view can be
 * returned again. When useRefresh returns true, the content container is moved inside a
 * SmartRefreshLayout. getPresenter4 creates the presenter lazily and onDestroyView detaches it.
 * Lifecycle callbacks are also forwarded to instrumentation and PageEventDispatcher.
 */
package com.velvalix.frame.baseui.mvp.View;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.Unbinder;

import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.velvalix.frame.analytics.PageEventDispatcher;
import com.velvalix.frame.baseui.R;
import com.velvalix.frame.baseui.kit.ButterKnifeHelper;
import com.velvalix.frame.baseui.mvp.MvpView;
import com.velvalix.frame.baseui.mvp.Presenter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.greenrobot.eventbus.EventBus;

/**
 * <p>Title:BaseFragment.java</p>
 */
@NBSInstrumented
public abstract class BaseFragment<P extends Presenter> extends SupportFragment implements MvpView<P> {

    /**
     * Set in onAttach only when the context is an Activity, and cleared in onDetach; getContext
     * falls back to the application context while it is null.
     */
    protected Activity activity;

    /**
     * Stored by onCreateView before setupLayout runs, because setupLayout inflates the content
     * layout with it.
     */
    protected LayoutInflater inflater;

    protected View rootView;

    /**
     * Created only when useRefresh returned true; otherwise it stays null.
     */
    protected SmartRefreshLayout refreshLayout;

    protected FrameLayout titleContainer;

    /**
     * Holds the inflated content layout, then the loading view, then the empty view, in that
     * order; a FrameLayout draws later children on top, so the loading and empty views cover the
     * content when shown.
     */
    protected FrameLayout contentContainer;

    protected TitleBar titleView;

    protected LoadingView2 loadingView;

    protected EmptyView emptyView;

    private P presenter;

    private Unbinder unbinder;


    /**
     * A message whose what is 1 calls hideLoading; any other code only reaches the base Handler.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                hideLoading();
            }
        }
    };
    /**
     * Caches useRefresh() from the first onCreateView, so the refresh wrapper is decided once per
     * root view.
     */
    private boolean hasRefresh = false;


    /**
     * Read once, when the root view is first built; true wraps the content area in a
     * SmartRefreshLayout.
     */
    public abstract boolean useRefresh();

    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(), "com.velvalix.frame.baseui.mvp.View.BaseFragment", container);
        this.inflater = inflate;

        // The root view outlives view recreation, so only the first call inflates and fills it.
        if (this.rootView == null) {
            this.rootView = inflate.inflate(R.layout.activity_base, container, false);
            titleContainer = (FrameLayout) rootView.findViewById(R.id.base_title);
            contentContainer = (FrameLayout) rootView.findViewById(R.id.base_content);
            hasRefresh = useRefresh();
            // The content container is removed from the root LinearLayout and re-added inside a
            // new SmartRefreshLayout, which goes back in at child index 1. Refresh and load-more
            // both start disabled, so a subclass has to turn on the one it wants.
            if (hasRefresh) {
                ((LinearLayout) rootView).removeView(contentContainer);
                refreshLayout = new SmartRefreshLayout(rootView.getContext());
                refreshLayout.setEnableLoadMore(false);
                refreshLayout.setEnableRefresh(false);
                refreshLayout.addView(contentContainer);
                ((LinearLayout) rootView).addView(refreshLayout, 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            // Runs only when the root view is first built; a reused root view keeps its children.
            setupLayout(getLayoutId());

        } else {
            // A reused root may still be attached to the previous container; adding a view that
            // already has a parent throws, so it is removed first.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        View view = rootView;
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), "com.velvalix.frame.baseui.mvp.View.BaseFragment");
        return view;
    }

    /**
     * Searches only the cached root view, so it returns null before onCreateView has run. The cast
     * to V is unchecked, so a wrong type fails at the caller's assignment with a
     * ClassCastException.
     */
    public <V extends View> V findViewById(int id) {
        if (rootView != null) return (V) rootView.findViewById(id);
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration here is undone in onDestroyView, so EventBus delivery follows the view's
        // lifetime; subclasses opt in through isEventBusEnabled.
        if (isEventBusEnabled()) {
            EventBus.getDefault().register(this);
        }
        // The no-argument hook runs before the Bundle overload.
        initData();
        initData(savedInstanceState);
    }

    @Override
    public void bindUI(View rootView) {
        // Keeps the ButterKnife binding for the inflated content layout, not for the whole frame.
        unbinder = ButterKnifeHelper.bind(this, rootView);
    }

    /**
     * Asks the subclass for new title, loading and empty views on every call, so a second call
     * adds a second set of them. A layoutId of -1 or less skips the content layout, leaving only
     * those three parts.
     */
    protected void setupLayout(int layoutId) {
        titleView = createTitleView();
        loadingView = createLoadingView();
        emptyView = createEmptyView();

        if (titleView != null)
            titleContainer.addView(titleView.get_view());

        if (layoutId > -1) {
            // Inflated without a parent, so the layout's own root layout_ attributes are dropped;
            // it is bound before it joins the content container.
            final View rootView = inflater.inflate(layoutId, null);
            bindUI(rootView);
            contentContainer.addView(rootView);
        }

        // Added hidden, after the content, so that once shown it sits on top of it.
        if (loadingView != null) {
            loadingView.hideView();
            contentContainer.addView(loadingView.get_view());
        }

        if (emptyView != null) {
            emptyView.hideView();
            contentContainer.addView(emptyView.get_view());
        }
    }

    public View getRootView() {
        return this.rootView;
    }

    /**
     * Hides the empty view and the loading view, so the content shows. attachEmptyView first gives
     * the empty view a parent if it has none.
     */
    public void showContent() {
        attachEmptyView();

        if (emptyView != null)
            emptyView.hideView();
        if (loadingView != null) {
            loadingView.hideView();
        }
    }

    /**
     * hide the empty view
     */
    public void hideLoading() {
        if (emptyView != null) {
            emptyView.hideView();
        }
    }

    /**
     * add empty view to the root view if it is not attached yet
     */
    protected void attachEmptyView() {
        // The empty view goes in as the last child of the root LinearLayout. An empty view already
        // placed in the content container by setupLayout has a parent, so this call skips it.
        if (emptyView != null && emptyView.get_view().getParent() == null)
            ((ViewGroup) getRootView()).addView(emptyView.get_view());
    }

    @SuppressWarnings("unchecked")
    protected P getPresenter4() {
        if (presenter == null) {
            this.presenter = (P) getPresenter();
            if (presenter != null) presenter.attachView(this);

        }
        return presenter;
    }

    @Override
    public Context getContext() {
        // Before onAttach and after onDetach, callers get the BaseApplication context instead of
        // an activity.
        if (activity == null) return BaseApplication.getAppContext();
        return activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (isEventBusEnabled()) {
            EventBus.getDefault().unregister(this);
        }

        // getPresenter4 creates a presenter if none exists yet, so one is built here even if it
        // was never used, and then detached.
        if (getPresenter4() != null)
            getPresenter4().detachView();

        // Clearing the field lets a recreated view get a new presenter and attach it again.
        presenter = null;
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(),this.isVisible());
        super.onPause();
        PageEventDispatcher.getInstance().onPagePause(this);
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),"com.velvalix.frame.baseui.mvp.View.BaseFragment");
        super.onResume();
        PageEventDispatcher.getInstance().onPageResume(this);
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),"com.velvalix.frame.baseui.mvp.View.BaseFragment");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        PageEventDispatcher.getInstance().onHiddenChanged(this, hidden);
    }

    /**
     * Returning true registers this fragment with the default EventBus from onActivityCreated
     * until onDestroyView.
     */
    public boolean isEventBusEnabled() {
        return false;
    }

    /**
     * Each of the three create methods may return null, and setupLayout then leaves that part out.
     */
    public abstract TitleBar createTitleView();

    public abstract LoadingView2 createLoadingView();

    public abstract EmptyView createEmptyView();

    public void initData() {
    }

    /**
     * Null before onAttach and after onDetach.
     */
    public Activity getMActivity() { return activity; }

    public TitleBar getMTitleBar() { return titleView; }

    public void onSetup(Bundle savedInstanceState) {}

    public void initView(Bundle savedInstanceState) {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(),"com.velvalix.frame.baseui.mvp.View.BaseFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(),"com.velvalix.frame.baseui.mvp.View.BaseFragment");
    }
}
