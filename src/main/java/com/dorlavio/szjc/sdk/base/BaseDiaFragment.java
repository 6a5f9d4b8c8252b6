/*
 * Provides a dialog-based fragment that builds its own Dialog, sizes and places the window through
 * overridable hooks, and passes data delivered on any thread back to the UI thread. onCreateDialog
 * sets the layout and window geometry, then onActivityCreated runs initViews before initData. The
 * ListCallback methods hand results to onDataReady or onItemUpdated. A presenter is made lazily by
 * getPresenter or supplied with setPresenter, and it is told onComplete when the fragment is
 * destroyed.
 */
package com.dorlavio.szjc.sdk.base;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zaltero.uiextensions.utils.AppDisplay;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.base.contract.ViewContracts.CompletionCallback;
import com.dorlavio.szjc.sdk.base.contract.ViewContracts.ListCallback;

public abstract class BaseDiaFragment<TI, P extends CompletionCallback> extends DialogFragment implements ListCallback<TI> {

    protected P presenter;
    protected TI data;

    protected abstract void initData(Bundle savedInstanceState);

    protected abstract void initViews();

    protected abstract int getLayoutId();

    protected boolean isCanceledOnTouchOutside() {
        return true;
    }

    protected abstract void onItemUpdated(TI item, int index);

    protected abstract P createPresenter();

    protected abstract void onDataReady();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The theme from getStyle is applied when the Dialog is constructed, so subclasses change
        // the look by overriding getStyle.
        Dialog dialog = new Dialog(getActivity(), getStyle());
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The attributes object is edited after the content is set and then written back through
        // setAttributes, which is what makes the new size and gravity take effect.
        dialog.setContentView(getLayoutId());

        // The raw screen size is handed to the sizing hooks; the default hooks use only the width.
        int screenHeight = AppDisplay.getInstance(getContext()).getRawScreenHeight();
        int screenWidth = AppDisplay.getInstance(getContext()).getRawScreenWidth();

        lp.height = computeHeight(screenHeight);
        lp.width = computeWidth(screenWidth);

        lp.gravity = getGravity();
        window.setAttributes(lp);
        dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside());
        dialog.setCancelable(isDialogCancelable());
        return dialog;
    }

    protected boolean isDialogCancelable() {
        return true;
    }

    /**
     * The default ignores screenHeight and fills the parent. An override can return pixels
     * instead: screenHeight / 2 gives 960 on a 1920-pixel screen.
     */
    protected int computeHeight(int screenHeight) {
        return WindowManager.LayoutParams.MATCH_PARENT;
    }

    /**
     * The default makes the dialog as wide as the full raw screen width in pixels.
     */
    protected int computeWidth(int screenWidth) {
        return screenWidth;
    }

    protected int getGravity() {
        return Gravity.CENTER;
    }

    /**
     * Lets a caller supply the presenter instead of createPresenter. Once it is set, getPresenter
     * returns it and onDestroy completes it.
     */
    public void setPresenter(CompletionCallback presenter) {
        this.presenter = (P) presenter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initData(savedInstanceState);
    }

    /**
     * Searches the dialog's content, so it works only after onCreateDialog has built the dialog.
     */
    public <V extends View> V findView(int id) {
        return (V) getDialog().findViewById(id);
    }

    public int getStyle() {
        return R.style.PepDiaCommnLeft;
    }

    @Override
    public void onDestroy() {
        // onComplete is sent only if a presenter was created or supplied. getPresenter is not
        // called here, so destruction never creates one.
        if (presenter != null) {
            presenter.onComplete();
        }
        super.onDestroy();
    }

    public P getPresenter() {
        if (presenter == null) {
            presenter = createPresenter();
        }
        return presenter;
    }

    /*
     * ============================================================================================
     * Data callback
     * ============================================================================================
     */
    @Override
    public void onData(TI data) {
        this.data = data;
        // The runnable reads the field, not the argument, when it runs. If onData(x) is followed
        // by onData(null) before the UI thread runs the first task, both tasks see null and do
        // nothing.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (BaseDiaFragment.this.data != null) {
                    hideLoading();
                    showEmpty();
                    onDataReady();
                }
            }
        });
    }

    @Override
    public void onDataAt(TI data, int index) {
        if (data != null) {
            // A null item is dropped before posting. Otherwise the item and index are captured,
            // and onItemUpdated runs later on the UI thread.
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    onItemUpdated(data, index);
                }
            });
        }
    }

    public void runOnUi(Runnable runnable) {
        getActivity().runOnUiThread(runnable);
    }

}
