/*
 * A login screen with no title bar and no presenter of its own. Its layout holds a container into
 * which the login fragment is placed.
 */
package com.dorlavio.szjc.simple.mvp.activity;

import android.os.Bundle;

import com.dorlavio.szjc.simple.R;
import com.dorlavio.szjc.simple.base.BaseModelActivity;
import com.dorlavio.szjc.simple.mvp.fragment.LoginFragment;
import com.velvalix.frame.baseui.mvp.Presenter;
import com.velvalix.frame.baseui.mvp.View.TitleBar;

/**
 * 登录页：承载 LoginFragment（其 LoginPresenter 负责登录请求）
 */
public class LoginActivity extends BaseModelActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing one under LoginFragment.TAG, and replacing it again would discard
        // that state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.login_container, new LoginFragment(), LoginFragment.TAG)
                    .commit();
        }
    }

    @Override
    public TitleBar createTitleBar() {
        return null;
    }

    @Override
    public Presenter getPresenter() {
        return null;
    }
}
