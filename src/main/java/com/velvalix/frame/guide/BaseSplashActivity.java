/*
 * Base screen for a splash page: it uses the splash layout without a title bar, empty view or
 * error view, finds the skip container in initData, and leaves the guide view, skip rules,
 * presenter binding, page-change callbacks and navigation to subclasses. Resume and destroy are
 * forwarded to the guide view once one is set, and an OK result for request code 10 ends the
 * splash by going to the main screen.
 */
package com.velvalix.frame.guide;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.velvalix.frame.baseui.mvp.View.BaseActivity;
import com.velvalix.frame.baseui.mvp.View.EmptyView;
import com.velvalix.frame.baseui.mvp.View.LoadingView2;
import com.velvalix.frame.baseui.mvp.View.TitleBar;
import com.velvalix.frame.baseui.mvp.Presenter;
import com.velvalix.frame.guide.model.AdInfo;
import com.velvalix.frame.guide.view.SplashView;

/**
 * description: 通用的闪屏页
 */
public abstract class BaseSplashActivity extends BaseActivity<Presenter> implements ViewPager.OnPageChangeListener {
    SplashView guideView;//管理类
    public FrameLayout jumpView;// 跳过的view

    public FrameLayout getJumpFrameLayout() { return jumpView; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // The cast requires the jump view in the splash layout to be a FrameLayout;
        // setJumpPosition must run only after this lookup.
        jumpView = (FrameLayout) findViewById(R.id.jump);
    }

    /**
     * 设置对应的position
     */
    public void setJumpPosition(int position) {
        jumpView.setVisibility(View.VISIBLE);
        // The cast needs the jump view's parent to be a RelativeLayout. addRule adds to the rules
        // already present, so calling with 2 and then 3 leaves the view at both the right and the
        // bottom; any position outside 2 to 6 adds nothing and keeps the current placement.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) jumpView.getLayoutParams();
        switch (position) {
            case 2:
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case 3:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case 4:
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case 5:
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;
            case 6:
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
        }
        jumpView.setLayoutParams(params);
    }

    /**
     * 获取布局id
     */
    @Override
    public int getLayoutId() {
        return R.layout.splash;
    }

    /**
     * 创建引导页的view
     */
    public abstract SplashView createGuideView();

    @Override
    public TitleBar createTitleBar() {
        return null;
    }

    @Override
    public LoadingView2 createEmptyView() {
        return null;
    }

    @Override
    public EmptyView createErrorView() {
        return null;
    }

    /**
     * 获取广告的跳过方式
     */
    public abstract boolean isSkippable();

    /**
     * 是否自动跳过
     */
    public abstract boolean isAutoJump();


    /**
     * 初始化数据
     */
    public abstract void initData();

    /**
     * 绑定appInfo信息
     */
    public abstract void bindPresenter(AdInfo data);

    /**
     * 跳转到主界面
     */
    public abstract void jumpToMain();

    @Override
    protected void onResume() {
        super.onResume();
        if (guideView != null) {
            guideView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(guideView !=null){
            guideView.destroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 10 with RESULT_OK, as the details page sets when it is closed, the
        // result is passed on before going to the main screen and closing the splash; any other
        // result leaves the splash open.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            jumpToMain();
            finish();
        }
    }
}
