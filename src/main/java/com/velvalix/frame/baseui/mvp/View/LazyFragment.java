/*
 * Defers a fragment's real setup until it is visible. If it is visible and nothing has loaded,
 * onCreateView runs onLazyInit at once. Otherwise it installs a placeholder FrameLayout tagged
 * tag_root_framelayout that holds whatever createView returns. setUserVisibleHint later runs
 * onLazyInit and onFragmentResume on first visibility, then reports visibility changes.
 * isDataLoaded gates the resume, pause, start, stop and destroy hooks so they fire only after
 * init, and onDestroyView resets it so a rebuilt view inits again.
 */
package com.velvalix.frame.baseui.mvp.View;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.trello.rxlifecycle2.components.support.RxFragment;

import java.lang.reflect.Field;

/**
 * <p>Title:LazyFragment.java</p>
 */
@NBSInstrumented
public class LazyFragment extends RxFragment {

    /**
     * Set by setContentLayout or setContentView; while it is null, onCreateView returns whatever
     * the superclass returns.
     */
    private View rootView;

    private ViewGroup container;

    protected LayoutInflater inflater;

    private Bundle savedBundle;

    private FrameLayout rootLayout;

    private boolean isDataLoaded = false; // 是否已被加载过一次，第二次就不再去请求数据了

    private int visibleHintState = -1;    // 当前用户可见分状态负值

    /**
     * Never changed in this class, so dispatchLoad always takes its lazy branch.
     */
    private boolean isLazyEnabled = true;

    protected Activity activity;

    /**
     * Records whether onFragmentVisible was the last report, so onStart and onStop do not repeat a
     * callback.
     */
    private boolean isVisibleToUser = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),"com.velvalix.frame.baseui.mvp.View.LazyFragment", container);
        this.inflater = inflater;
        this.container = container;
        // Runs before the rootView check, so it decides what rootView becomes for this call.
        dispatchLoad(savedInstanceState);
        if (rootView == null) {
            View tmpView = super.onCreateView(inflater, container, savedInstanceState);
            NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(),"com.velvalix.frame.baseui.mvp.View.LazyFragment");
            return tmpView;
        }
        View tmpView = rootView;
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(),"com.velvalix.frame.baseui.mvp.View.LazyFragment");
        return tmpView;
    }

    private void dispatchLoad(Bundle savedInstanceState) {
        this.savedBundle = savedInstanceState;

        // Uses the hint saved by setUserVisibleHint once one has arrived, and asks the framework
        // otherwise; a saved 0 means not visible even if getUserVisibleHint would say otherwise.
        boolean realVisible = this.visibleHintState == -1 ? getUserVisibleHint() : this.visibleHintState == 1;

        if (isLazyEnabled) {
            // onLazyInit runs while rootView is still null, so a setContentLayout call inside it
            // takes the branch that stores the layout as rootView.
            if (realVisible && !isDataLoaded) {
                onLazyInit(savedInstanceState);
                isDataLoaded = true;
            } else {

                // Prefers the inflater from onCreateView and falls back to one from the activity;
                // createView receives null only when both are missing.
                LayoutInflater thisInflater = inflater != null ? inflater :
                        (activity != null ? LayoutInflater.from(activity) : null);

                // The tag lets getContentView recognise this wrapper and return its first child.
                rootLayout = new FrameLayout(activity);
                rootLayout.setTag("tag_root_framelayout");

                View rootView = createView(thisInflater, rootLayout);

                if (rootView != null)
                    rootLayout.addView(rootView);

                rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // With rootView still null, this only stores the wrapper as rootView, which
                // onCreateView then returns.
                setContentView(rootLayout);
            }
        } else {
            onLazyInit(savedInstanceState);
            isDataLoaded = true;
        }
    }

    protected View createView(LayoutInflater inflater, FrameLayout container) {
        return null;
    }

    protected void onLazyInit(Bundle savedBundle) {

    }

    protected void onLazyDestroy() {

    }

    protected void onFragmentVisible() {

    }

    protected void onFragmentInvisible() {

    }

    protected void onFragmentResume() {

    }

    protected void onFragmentPause() {

    }

    /**
     * Looks through the placeholder: for the tagged FrameLayout it returns the first child, which
     * is null if the wrapper is empty, and otherwise the root itself.
     */
    protected View getContentView() {
        if (rootView != null && rootView instanceof FrameLayout && "tag_root_framelayout".equals(rootView.getTag())) {
            return ((FrameLayout) rootView).getChildAt(0);
        } else {
            return rootView;
        }
    }

    protected View getRootView() {
        return rootView;
    }

    protected void setContentLayout(int layoutResId) {
        // When the placeholder is already attached, its children are swapped for the new layout in
        // place. Otherwise the inflated layout becomes rootView, and container supplies only its
        // layout params. inflater is cleared in onDestroyView, so this must run while a view
        // exists.
        if (isLazyEnabled && getRootView() != null && getRootView().getParent() != null) {
            rootLayout.removeAllViews();
            View contentView = inflater.inflate(layoutResId, rootLayout, false);
            rootLayout.addView(contentView);
        } else {
            rootView = inflater.inflate(layoutResId, container, false);
        }
    }

    protected void setContentView(View view) {
        if (isLazyEnabled && getRootView() != null && getRootView().getParent() != null) {
            rootLayout.removeAllViews();
            rootLayout.addView(view);
        } else {
            rootView = view;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Stored before the checks so any later dispatchLoad uses this hint.
        this.visibleHintState = isVisibleToUser ? 1 : 0;

        // On first visibility after the placeholder is in place, init runs with the bundle saved
        // by dispatchLoad. onFragmentResume follows, since onResume skipped it while nothing was
        // loaded.
        if (isVisibleToUser && !isDataLoaded && getRootView() != null) {
            isDataLoaded = true;

            onLazyInit(savedBundle);
            onFragmentResume();
        }

        // Also runs right after the init above, so the first visibility gets onFragmentVisible as
        // well.
        if (isDataLoaded && getRootView() != null) {
            if (isVisibleToUser) {
                this.isVisibleToUser = true;
                onFragmentVisible();
            } else {
                this.isVisibleToUser = false;
                onFragmentInvisible();
            }
        }
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),"com.velvalix.frame.baseui.mvp.View.LazyFragment");
        super.onResume();
        if (isDataLoaded) {
            onFragmentResume();
        }
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),"com.velvalix.frame.baseui.mvp.View.LazyFragment");
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(),this.isVisible());
        super.onPause();
        if (isDataLoaded) {
            onFragmentPause();
        }
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(),"com.velvalix.frame.baseui.mvp.View.LazyFragment");
        super.onStart();
        // Reports visibility on start only if it is not already reported, for example after onStop
        // reported this visible page as invisible.
        if (isDataLoaded && !isVisibleToUser && getUserVisibleHint()) {
            isVisibleToUser = true;
            onFragmentVisible();
        }
        NBSFragmentSession.fragmentStartEnd(getClass().getName(),"com.velvalix.frame.baseui.mvp.View.LazyFragment");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (isDataLoaded && isVisibleToUser && getUserVisibleHint()) {
            isVisibleToUser = false;
            onFragmentInvisible();
        }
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

        try {
            // Clears Fragment's private mChildFragmentManager by reflection after detach; if the
            // field is missing or cannot be set, the error is rethrown as a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the cached root makes the next onCreateView build a new view, and resetting
        // isDataLoaded lets onLazyInit run again for it; onLazyDestroy fires only if init had run.
        this.rootView = null;
        this.container = null;
        this.inflater = null;
        if (isDataLoaded) {
            onLazyDestroy();
        }
        isDataLoaded = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }
}
