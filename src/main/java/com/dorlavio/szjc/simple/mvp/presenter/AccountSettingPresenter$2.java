package com.dorlavio.szjc.simple.mvp.presenter;

import com.dorlavio.szjc.simple.api.ApiEndpoint;
import com.dorlavio.szjc.simple.utils.view.ConfirmDialog;

class AccountSettingPresenter$2 implements ConfirmDialog.OnCancelClickListener {

    /*synthetic*/ final AccountSettingPresenter this$0;

    /*synthetic*/ final ConfirmDialog val$mDialog;

    AccountSettingPresenter$2(AccountSettingPresenter accountSettingPresenter ,ConfirmDialog confirmDialog) {
        this.this$0 = accountSettingPresenter;
        this.val$mDialog = confirmDialog;
    }

    @Override
    public void onCancelClick() {
        this.val$mDialog.dismiss();
        this.this$0.openPage(ApiEndpoint.Modify_Phone);
    }

}
