/*
 * Base dialog fragment that shows a subclass layout inside the same shared frame as the
 * activities: title bar, content area, hidden empty and error views and an optional refresh
 * wrapper. onCreateDialog makes the dialog and sizes its window from the display through
 * overridable hooks. onCreateView builds or reuses the frame, fills it through setupViews and sets
 * it as the dialog's content. The lifecycle methods call NBS tracing around their super calls.
 */
package com.velvalix.frame.baseui.mvp.View;

import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.velvalix.frame.baseui.R;
import com.velvalix.frame.baseui.mvp.MvpView;
import com.velvalix.frame.baseui.mvp.Presenter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.trello.rxlifecycle2.components.support.RxDialogFragment;

@NBSInstrumented
public abstract class BaseDiaFragment<P extends Presenter> extends RxDialogFragment implements MvpView<P> {

    /**
     * Kept across view recreations; onCreateView reuses it instead of inflating again.
     */
    protected View rootView;
    protected FrameLayout titleContainer;
    protected FrameLayout contentContainer;
    protected SmartRefreshLayout refreshLayout;
    private boolean refreshEnabled = false;

    protected TitleBar titleBar;
    protected LoadingView2 emptyView;
    protected EmptyView errorView;
    protected LayoutInflater inflater;

    public BaseDiaFragment(){
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),
                "com.velvalix.frame.baseui.mvp.View.BaseDiaFragment", container);
        this.inflater = inflater;
        // 初始化根布局
        if(rootView == null){
            // The first call inflates the base layout; the LinearLayout casts below rely on its
            // root being one.
            rootView = inflater.inflate(R.layout.activity_base, container, false);

            titleContainer = (FrameLayout) rootView.findViewById(R.id.base_title);
            contentContainer = (FrameLayout) rootView.findViewById(R.id.base_content);
            refreshEnabled = useRefreshLayout();
            // 可以使用头部下拉刷新
            if (refreshEnabled) {
                ((LinearLayout) rootView).removeView(contentContainer);
                // Same wrapping as the activity: refresh and load-more are both off and the
                // wrapper takes index 1 of the root.
                refreshLayout = new SmartRefreshLayout(rootView.getContext());
                refreshLayout.setEnableLoadMore(false);
                refreshLayout.setEnableRefresh(false);
                refreshLayout.addView(contentContainer);
                ((LinearLayout) rootView).addView(refreshLayout, 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
        } else {
            // A reused root may still sit in the previous container, and a view with a parent
            // cannot be added again, so it is detached; both containers are emptied so setupViews
            // does not add duplicates.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            titleContainer.removeAllViews();
            contentContainer.removeAllViews();
        }
        setupViews(getLayoutId());
        // The root becomes the dialog's content directly and is also returned.
        getDialog().setContentView(rootView);
        View view = this.rootView;
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(),
                "com.velvalix.frame.baseui.mvp.View.BaseDiaFragment");
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getDialogStyle defaults to 0, which selects the context's default dialog theme.
        Dialog dialog = new Dialog(getActivity(), getDialogStyle());

        Window window = dialog.getWindow();
        window.setGravity(getGravity());

        if (window != null) {
            Display display = window.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The hooks receive the display size in pixels and by default return it unchanged, so
            // a 1080x1920 display gives a 1080x1920 window.
            int width = getDialogWidth(size.x);
            int height = getDialogHeight(size.y);
            window.setLayout(width, height);
        }
        return dialog;
    }

    protected void setupViews(int id) {
        titleBar = createTitleBar();
        emptyView = createEmptyView();
        errorView = createErrorView();

        if (titleBar != null) {
            titleContainer.addView(titleBar.get_view());
        }
        // Unlike the activity, the inflated layout is passed to bindUI before it is added.
        if(id > -1){
            View layout = View.inflate(getActivity(), id, null);
            bindUI(layout);
            contentContainer.addView(layout);
        }

        // Added hidden after the content, so they draw over it when shown.
        if(emptyView != null){
            emptyView.hideView();
            contentContainer.addView(emptyView.get_view());
        }

        if(errorView != null){
            errorView.hideView();
            contentContainer.addView(errorView.get_view());
        }

    }

    /**
     * 設置dialog樣式
     */
    public int getDialogStyle(){
        return 0;
    }
    /**
     * 設置dialog高度
     */
    protected int getDialogHeight(int height){
        return height;
    }
    /**
     * 設置dialog寬度
     */
    protected int getDialogWidth(int width){
        return width;
    }
    /**
     * 設置對話框位置,默認中間
     */
    protected int getGravity(){
        return Gravity.CENTER;
    }

    /**
     * 是否使用SmartLayout
     */
    public abstract boolean useRefreshLayout();

    protected abstract TitleBar createTitleBar();

    protected abstract LoadingView2 createEmptyView();

    protected abstract EmptyView createErrorView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so the fragment's creation falls inside the trace.
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),
                "com.velvalix.frame.baseui.mvp.View.BaseDiaFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
                "com.velvalix.frame.baseui.mvp.View.BaseDiaFragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance()
                .fragmentSessionStarted(getClass().getName(), "com.velvalix.frame.baseui.mvp.View.BaseDiaFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.velvalix.frame.baseui.mvp.View.BaseDiaFragment");
    }

}
