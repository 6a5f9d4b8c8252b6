/*
 * Abstract base activity that gives BaseActivity subclasses one set of defaults: a TitleView title
 * bar, no refresh layout, and null for the presenter, empty view and error view. onResume and
 * onPause only call through, so subclasses override them as usual and still call super.
 */
package com.dorlavio.szjc.simple.base;

import com.dorlavio.szjc.simple.utils.view.TitleView;
import com.velvalix.frame.baseui.mvp.Presenter;
import com.velvalix.frame.baseui.mvp.View.BaseActivity;
import com.velvalix.frame.baseui.mvp.View.EmptyView;
import com.velvalix.frame.baseui.mvp.View.LoadingView2;
import com.velvalix.frame.baseui.mvp.View.SideMenuView;
import com.velvalix.frame.baseui.mvp.View.TitleBar;

public abstract class BaseModelActivity<P extends Presenter> extends BaseActivity<P> {

        @Override
        protected void onResume() {
            super.onResume();
        }

        @Override
        protected void onPause() {
            super.onPause();
        }

        /**
         * Returns null, so no presenter object is supplied.
         */
        @Override protected SideMenuView createPresenter() {
                return null;
        }

        @Override public TitleBar createTitleBar() {
            return new TitleView(this);
        }

        @Override public boolean useRefreshLayout() {
                return false;
        }

        @Override public LoadingView2 createEmptyView() {
                return null;
        }

        @Override public EmptyView createErrorView() {
                return null;
        }
}
