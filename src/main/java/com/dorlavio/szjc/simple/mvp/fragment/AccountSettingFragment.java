/*
 * Shows an account-settings screen whose two rows open the password-change and phone-change flows
 * through AccountSettingPresenter. initData wires the views after the base fragment has inflated
 * fragment_account_manager. onClick then routes each row tap by view id to the presenter returned
 * by getPresenter4. The fragment turns off refresh and supplies no empty, title or loading view.
 */
package com.dorlavio.szjc.simple.mvp.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.dorlavio.szjc.simple.R;
import com.dorlavio.szjc.simple.mvp.presenter.AccountSettingPresenter;
import com.velvalix.frame.baseui.mvp.View.BaseFragment;
import com.velvalix.frame.baseui.mvp.View.EmptyView;
import com.velvalix.frame.baseui.mvp.View.LoadingView2;
import com.velvalix.frame.baseui.mvp.View.TitleBar;

@NBSInstrumented
public class AccountSettingFragment extends BaseFragment implements View.OnClickListener{
    /**
     * The two modify rows get their labels in initViews, so the same layout rows serve as the
     * password and the phone entries.
     */
    private RelativeLayout rlModifyOne,rlAccount,rlModifyTwo;
    public TextView tvAccount;
    private TextView tvFirst,tvSecond;
    private Button btnQuit;

    @Override
    public Object getPresenter() {
        return createAccountPresenter();
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        initViews();
    }

    /**
     * Builds a new presenter on every call; getPresenter delegates here.
     */
    public AccountSettingPresenter createAccountPresenter() {
        return new AccountSettingPresenter();
    }

    /**
     * Looks views up by id, so it must run only after the layout is inflated, and each cast throws
     * if an id maps to another widget type. Only the two modify rows receive click listeners. The
     * account row is forced visible, while the quit button is hidden but still keeps its space in
     * the layout.
     */
    private void initViews(){
        rlModifyOne= (RelativeLayout) findViewById(R.id.rl_modify_one);
        rlModifyTwo= (RelativeLayout) findViewById(R.id.rl_modify_two);
        rlAccount= (RelativeLayout) findViewById(R.id.rl_account);
        btnQuit= (Button) findViewById(R.id.btn_quit);
        tvFirst= (TextView) findViewById(R.id.tv_first);
        tvSecond= (TextView) findViewById(R.id.tv_second);
        tvAccount= (TextView) findViewById(R.id.tv_account);
        rlModifyOne.setOnClickListener(this);
        rlModifyTwo.setOnClickListener(this);
        rlAccount.setVisibility(View.VISIBLE);
        btnQuit.setVisibility(View.INVISIBLE);
        tvFirst.setText("修改密码");
        tvSecond.setText("修改手机号");
    }

    @Override
    public void onClick(View view) {
        // The enter and exit calls bracket the whole switch, so every click, whether it matches a
        // case or not, is reported as one event.
        NBSActionInstrumentation.onClickEventEnter(view, this);
        switch (view.getId()) {
            case R.id.rl_modify_one:
                // An exception from opening the password screen is printed and swallowed, so the
                // tap has no visible effect. The phone branch below is not wrapped, and an
                // exception there leaves onClick before the exit call.
                try{
                    ((AccountSettingPresenter)getPresenter4()).openChangePassword();
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case R.id.rl_modify_two:
                ((AccountSettingPresenter)getPresenter4()).openChangePhone();
                break;

        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public boolean useRefresh() {
        return false;
    }

    @Override
    public EmptyView createEmptyView() {
        return null;
    }

    @Override
    public TitleBar createTitleView() {
        return null;
    }

    @Override
    public LoadingView2 createLoadingView() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_account_manager;
    }

}
