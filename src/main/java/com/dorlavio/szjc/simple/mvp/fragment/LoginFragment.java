/*
 * Runs the login form: a username field with a history drop-down, a password field, a
 * privacy-policy checkbox and link, a visitor shortcut and a back button.
 * LoginFragment_ViewBinding injects the views before initData calls initViews, which attaches the
 * listeners and restores the saved username and privacy consent. The login button and the
 * keyboard's done action both call login. login checks consent for regular users, encodes the
 * password together with the name, and passes both to LoginPresenter. agreePrivacy is kept in step
 * with the AGREE_PRIVICY preference by the checkbox listener.
 */
package com.dorlavio.szjc.simple.mvp.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.dorlavio.szjc.simple.App;
import com.dorlavio.szjc.simple.R;
import com.dorlavio.szjc.simple.adapter.UsernameAdapter;
import com.dorlavio.szjc.simple.data.PrefUtils;
import com.dorlavio.szjc.simple.data.UserSession;
import com.dorlavio.szjc.simple.bean.LoginEvent;
import com.dorlavio.szjc.simple.mvp.activity.PrivacyActivity;
import com.dorlavio.szjc.simple.mvp.presenter.LoginPresenter;
import com.dorlavio.szjc.simple.utils.Base64Encoder;
import com.dorlavio.szjc.simple.utils.SingleList;
import com.dorlavio.szjc.simple.utils.view.LoadingView;
import com.velvalix.frame.baseui.kit.ToastUtils;
import com.velvalix.frame.baseui.mvp.View.BaseFragment;
import com.velvalix.frame.baseui.mvp.View.EmptyView;
import com.velvalix.frame.baseui.mvp.View.LoadingView2;
import com.velvalix.frame.baseui.mvp.View.TitleBar;
import com.velvalix.frame.utils.log.Logger;
import com.velvalix.frame.util.EmptyUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

@NBSInstrumented
public class LoginFragment extends BaseFragment implements View.OnClickListener {

    @BindView(R.id.btn_login)
    Button btn_login;

    @BindView(R.id.iv_showdata)
    ImageView iv_showdata;

    @BindView(R.id.ll_user)
    LinearLayout ll_user;

    @BindView(R.id.visitor_login)
    TextView visitor_login;

    @BindView(R.id.iv_forget_pwd)
    TextView iv_forget_pwd;

    @BindView(R.id.iv_register)
    TextView iv_register;

    @BindView(R.id.btn_back)
    Button btn_back;

    @BindView(R.id.atv_username)
    AutoCompleteTextView atv_username;

    @BindView(R.id.et_pwd)
    EditText et_pwd;
    @BindView(R.id.cb_privicy)
    CheckBox cbPrivicy;

    @BindView(R.id.check_auto)
    CheckBox check_auto;

    @BindView(R.id.tv_privicy)
    TextView tvPrivicy;

    /**
     * These three fields are rebuilt from preferences every time the history drop-down is
     * requested.
     */
    private List<String> usernameList;
    private UsernameAdapter usernameAdapter;
    private List suggestions;







    /**
     * login compares its argument with userType using equals, so any other value, not only
     * visitorType, takes the visitor path.
     */
    private final String userType = "user";
    private final String visitorType = "visitor";
    /**
     * login reads only this field, never the checkbox itself, so initViews must set it before any
     * login can run.
     */
    private boolean agreePrivacy = false;
    public static final String TAG = LoginFragment.class.getSimpleName();


    @Override
    public Object getPresenter() {
        return createLoginPresenter();
    }

    public LoginPresenter createLoginPresenter() {
        return new LoginPresenter();
    }

    @Override
    public EmptyView createEmptyView() {
        return null;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        initViews();
    }

    private void initViews() {
        btn_login.setOnClickListener(this);
        iv_showdata.setOnClickListener(this);
        iv_forget_pwd.setOnClickListener(this);
        iv_register.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        visitor_login.setOnClickListener(this);

        //设置初始账号
        String SavedUsername = UserSession.getInstance().getSavedUsername();
        // An empty saved name leaves the field as the layout defines it.
        if (!SavedUsername.isEmpty()) {
            atv_username.setText(SavedUsername);
        }

        atv_username.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Makes the password field focusable once the username editor action fires.
                // Returning false lets the default handling of that action still run.
                et_pwd.setFocusable(true);
                et_pwd.setFocusableInTouchMode(true);
                return false;
            }
        });
        et_pwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_ACTION_DONE triggers a regular-user login; other actions fall through
                // to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE){

                    //在这里登录
                    login(userType);
                }

                return false;
            }
        });

        //隐私条例代码。
        tvPrivicy.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        tvPrivicy.getPaint().setAntiAlias(true);//抗锯齿
        tvPrivicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Opens PrivacyActivity, built from the application context, with the extra "type"
                // set to "privacy".
                Intent intent = new Intent();
                intent.setClass(getContext().getApplicationContext(), PrivacyActivity.class);
                Bundle bddd = new Bundle();
                bddd.putString("type", "privacy");
                intent.putExtras(bddd);
                startActivity(intent);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        //获取隐私政策
        agreePrivacy = PrefUtils.getBoolean2(App.getAppContext(), "AGREE_PRIVICY", false);
        cbPrivicy.setChecked(agreePrivacy);
        cbPrivicy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Logger.debug(TAG, "onCheckedChanged : isChecked : " + isChecked);
                agreePrivacy = isChecked;
                // Each toggle is saved at once, so the choice is restored the next time this
                // screen opens.
                PrefUtils.putBoolean2(App.getAppContext(), "AGREE_PRIVICY", isChecked);
            }
        });


    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        // Taps on the forget-password and register links also reach this switch but match no case,
        // so they produce only the instrumentation events.
        switch (view.getId()) {
            //输入框显示历史用户名
            case R.id.iv_showdata:
                showHistoryUsernames();
                break;

            //执行登录操作
            case R.id.btn_login:
                //登录，登录的过程中，用于隐私政策的判断。
                login(userType);
                break;

            //关闭当前界面
            case R.id.btn_back:
                // Posts a LoginEvent carrying "false" on the default EventBus, then finishes the
                // host activity.
                EventBus.getDefault().post(new LoginEvent("false"));
                activity.finish();
                break;

            //登录游客账号
            case R.id.visitor_login:
                login(visitorType);
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    //    登录的历史账号显示。
    private void showHistoryUsernames() {
        String userNames = PrefUtils.getString2(App.getAppContext(), "save_username", "");
        usernameList = SingleList.getInstance().stringToList(userNames);
        suggestions = SingleList.getInstance().getSingleList(usernameList);
        usernameAdapter = new UsernameAdapter(getActivity(), R.layout.item_count, atv_username, suggestions);
        atv_username.setAdapter(usernameAdapter);
        atv_username.showDropDown();
    }

    /**
     * Hides the keyboard first, then picks the credentials. The user path reads and trims both
     * fields and stops with a toast when consent is missing. The visitor path uses fixed
     * credentials and skips the consent check. An empty password is passed on as it is; otherwise
     * the name and password are joined before prjEncode. For example, name " a " and password "b"
     * give the encoder "ab". The presenter receives the activity, the name and the resulting
     * string.
     */
    public void login(String type) {
        closeInputMethod();

        String name, pwd;
        //兼容游客登陆模式
        if (type.equals(userType)) {
            name = atv_username.getText().toString().trim();
            pwd = et_pwd.getText().toString().trim();
            if (!agreePrivacy) {
                ToastUtils.show(getContext().getApplicationContext(), "登录需要勾选同意隐私条款");
                return;
            }
        } else {
            name = "DtmTestUser";
            pwd = "VISITOR_PASSWORD";
        }
        if (!EmptyUtil.isEmpty(pwd)) {
            //首先对密码加密
            pwd = Base64Encoder.prjEncode(name + pwd);
        }
        ((LoginPresenter) getPresenter4()).login(getActivity(), name, pwd);
    }

    /**
     * Finishes the host activity without posting a LoginEvent, unlike the back button.
     */
    public void closePage() {
        activity.finish();

    }

    @Override
    public int getLayoutId() {
        int ID=R.layout.fragment_login;
        return ID;
    }


    @Override
    public boolean useRefresh() {
        return false;
    }


    @Override
    public TitleBar createTitleView() {
        return null;
    }
    /**
     * Unlike the other factories in this class, returns a LoadingView built on the activity
     * instead of null.
     */
    @Override
    public LoadingView2 createLoadingView() {
        return new LoadingView(getActivity());
    }


}
