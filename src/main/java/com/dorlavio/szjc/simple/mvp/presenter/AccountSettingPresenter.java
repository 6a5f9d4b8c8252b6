/*
 * Opens the change-password and change-phone pages as web pages: each action builds the endpoint's
 * URL through UrlBuilder and hands it to ActivityUtils under the "url" key. The two nested
 * listeners serve a ConfirmDialog: confirm only closes it, while cancel closes it and then opens
 * the change-phone page.
 */
package com.dorlavio.szjc.simple.mvp.presenter;

import com.dorlavio.szjc.simple.api.ApiEndpoint;
import com.dorlavio.szjc.simple.api.UrlBuilder;
import com.dorlavio.szjc.simple.mvp.fragment.AccountSettingFragment;
import com.dorlavio.szjc.simple.utils.ActivityUtils;
import com.dorlavio.szjc.simple.utils.view.ConfirmDialog;
import com.velvalix.frame.baseui.mvp.BasePresenter;
import com.velvalix.frame.netutil.source.RequestSpec;

import java.util.HashMap;
import java.util.Map;

public class AccountSettingPresenter extends BasePresenter<AccountSettingFragment> {


    public void openChangePassword() throws Exception {
        openPage(ApiEndpoint.Modify_Pwd_url);

    }

    public void openChangePhone() {
        openPage(ApiEndpoint.Modify_Phone);
    }

    /**
     * 加载H5页面
     *
     * @param type
     */
    public void openPage(RequestSpec type) {
        String url = UrlBuilder.getInstance().buildUrl(type);
        Map<String, String> extraMap = new HashMap<>();
        extraMap.put("url", url);
        try {
            // getView or the launch may throw, for example once the view is detached; the
            // exception is printed and the page simply does not open.
            ActivityUtils.getInstance().startWebActivity(getView().getActivity(), "load_larg_info", extraMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the presenter and the dialog so the click can act on them; confirming only dismisses.
     */
    static class DismissOnConfirm implements ConfirmDialog.OnConfirmClickListener {

        final AccountSettingPresenter presenter;

        final ConfirmDialog dialog;

        DismissOnConfirm(AccountSettingPresenter accountSettingPresenter ,ConfirmDialog confirmDialog) {
            this.presenter = accountSettingPresenter;
            this.dialog = confirmDialog;
        }

        @Override
        public void onConfirmClick() {
            this.dialog.dismiss();
        }


    }

    static class ChangePhoneOnCancel implements ConfirmDialog.OnCancelClickListener {

        final AccountSettingPresenter presenter;

        final ConfirmDialog dialog;

        ChangePhoneOnCancel(AccountSettingPresenter accountSettingPresenter ,ConfirmDialog confirmDialog) {
            this.presenter = accountSettingPresenter;
            this.dialog = confirmDialog;
        }

        @Override
        public void onCancelClick() {
            // Dismissing first closes the dialog before the web page is opened over it.
            this.dialog.dismiss();
            this.presenter.openPage(ApiEndpoint.Modify_Phone);
        }

    }
}
