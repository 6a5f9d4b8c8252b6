package com.dorlavio.szjc.simple.mvp.presenter;

import com.dorlavio.szjc.simple.utils.view.ConfirmDialog;

class AccountSettingPresenter$1 implements ConfirmDialog.OnConfirmClickListener {

    /*synthetic*/ final AccountSettingPresenter this$0;

    /*synthetic*/ final ConfirmDialog val$mDialog;

    AccountSettingPresenter$1(AccountSettingPresenter accountSettingPresenter ,ConfirmDialog confirmDialog) {
        this.this$0 = accountSettingPresenter;
        this.val$mDialog = confirmDialog;
    }

    @Override
    public void onConfirmClick() {
        this.val$mDialog.dismiss();
    }


}
