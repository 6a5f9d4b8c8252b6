/*
 * Logs a user in: login checks the two fields, then requestLogin puts the credentials on the
 * Login_url constant and sends it through HttpUtils, with UrlBuilder as the URL source. The
 * response is stored in ActivityUtils and read back. State "0" passes ticket, code and user id to
 * SzjcSdk.download, and only when that succeeds are the credentials saved, a LoginEvent posted and
 * the page closed. Other states and request errors show a toast. Each view call is wrapped in try
 * because the fragment may be gone by the time a callback runs.
 */
package com.dorlavio.szjc.simple.mvp.presenter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.dorlavio.szjc.sdk.DownloadCallback;
import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.simple.App;
import com.dorlavio.szjc.simple.R;
import com.dorlavio.szjc.simple.api.ApiEndpoint;
import com.dorlavio.szjc.simple.api.UrlBuilder;
import com.dorlavio.szjc.simple.data.PrefUtils;
import com.dorlavio.szjc.simple.data.UserSession;
import com.dorlavio.szjc.simple.bean.LoginEvent;
import com.dorlavio.szjc.simple.bean.LoginServletBean;
import com.dorlavio.szjc.simple.mvp.fragment.LoginFragment;
import com.dorlavio.szjc.simple.utils.ActivityUtils;
import com.velvalix.frame.baseui.mvp.BasePresenter;
import com.velvalix.frame.netutil.http.HttpUtils;
import com.velvalix.frame.netutil.http.callback.ResponseCallback;

import org.greenrobot.eventbus.EventBus;

public class LoginPresenter extends BasePresenter<LoginFragment> {

    public void login(Context context ,final String username ,final String password) {
        // Empty checks stop before any request; an empty username is reported first, even if the
        // password is also empty.
        if ( TextUtils.isEmpty(username) ) {
            Toast.makeText(context ,"用户名不能为空" ,Toast.LENGTH_SHORT).show();
            return;
        } else if ( TextUtils.isEmpty(password) ) {
            Toast.makeText(context ,"密码不能为空" ,Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            getView().showContent();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        requestLogin(username ,password);
    }



    private void requestLogin(final String username ,final String password) {
        ApiEndpoint endpoint = ApiEndpoint.Login_url;
        // Stored on the shared enum constant, where UrlBuilder.buildParams reads them; they stay
        // there after the request and are replaced on the next login.
        endpoint.addParam("username" ,username);
        endpoint.addParam("password" ,password);

        new HttpUtils.RequestBuilder<LoginServletBean>()
            .setDataSource(UrlBuilder.getInstance())
            .setRequestSpec(endpoint)
            .setRequestType(1)
            .setCacheMode(0)
            .setCallback(new ResponseCallback() {

                @Override
                public void Success(String o1) {
                    // The raw response is stored in ActivityUtils, and the parsed bean is taken
                    // back from there rather than parsed here.
                    ActivityUtils.getInstance()
                        .setLoginServletBean(o1);
                    LoginServletBean bean =
                        ActivityUtils.getInstance().getLoginServletBean();
                    if ( bean.getState().equals("0") ) {
                        final LoginServletBean.ResultBean result = bean.getResult();

                        // Saved before the SDK download, so these preference entries are written
                        // even if the download then fails.
                        PrefUtils.putString2(App.getAppContext() ,"username" ,username);
                        PrefUtils.putString2(App.getAppContext() ,"password" ,password);
                        final String code = result.getCode();

                        // Login counts as finished only after this asynchronous call reports back.
                        SzjcSdk.download(result.getTicket() ,code ,result.getUserid() ,new DownloadCallback() {
                            @Override
                            public void onSuccess() {
                                //把登录成功后获取到的各种信息保存到偏好库
                                saveCredentials(username ,password);
                                try {
                                    LoginEvent event =
                                        new LoginEvent(SessionManager.getInstance().getUserBean().getName());
                                    EventBus.getDefault().post(event);
                                    getView().hideLoading();
                                    //关闭当前登录界面
                                    getView().closePage();

                                } catch ( Exception e ) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(String reason) {

                                try {
                                    Toast.makeText(getView().getContext() ,R.string.login_fail ,Toast.LENGTH_SHORT)
                                        .show();
                                } catch ( Exception e ) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else if ( bean.getState().equals("2") ) {
                        try {
                            getView().hideLoading();
                            Toast.makeText(getView().getContext() ,"湖北省教育用户认证中心认证失败" ,Toast.LENGTH_SHORT)
                                .show();
                        } catch ( Exception e ) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            getView().hideLoading();
                            Toast.makeText(getView().getContext() ,R.string.password_error ,Toast.LENGTH_SHORT)
                                .show();
                        } catch ( Exception e ) {
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public void Error(Object... o1) {
                    try {
                        getView().hideLoading();
                        Toast.makeText(getView().getContext() ,R.string.login_fail ,Toast.LENGTH_SHORT).show();
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }
                }

            })
            .dispatch();
    }

    /**
     * 把登录成功后的用户名密码等存到偏好库
     *
     * @param username
     * @param password
     */
    private void saveCredentials(String username ,String password) {
        // 保存登陆过的用户名集合
        PrefUtils.putString2(App.getAppContext() ,"save_username" ,
            PrefUtils.getString2(App.getAppContext() ,
                "save_username" ,"") + "-" + username);

        // 保存用户名密码到单例类
        UserSession.getInstance().saveUsername(username);
        // With the line above, keeps the credentials in the UserSession singleton. The preference
        // list written just before appends each name after a "-", repeats included, so alice then
        // bob, starting from empty, gives "-alice-bob".
        UserSession.getInstance().savePassword(password);
    }

}
