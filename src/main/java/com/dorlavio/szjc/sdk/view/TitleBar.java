/*
 * Title bar whose back button finishes the hosting Activity and whose right button sits in the
 * base class's cancel slot. The constructor fills the inherited title, content, confirm and cancel
 * fields from the inflated root, reusing the back button as the confirm button. The getters give
 * callers the title text, the back button, the whole bar and the right button's container.
 */
package com.dorlavio.szjc.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.base.view.CustomDialogView;

/**
 * 标题栏视图，返回按钮关闭所在的 Activity
 */
@NBSInstrumented
public class TitleBar extends CustomDialogView implements View.OnClickListener {

    private final Button backButton = (Button) getRootView().findViewById(R.id.iv_back);

    public TitleBar(Context context) {
        super(context);
        titleView = (TextView) getRootView().findViewById(R.id.title);
        contentView = getRootView().findViewById(R.id.line);
        confirmButton = backButton;
        backButton.setOnClickListener(this);
        cancelButton = (Button) getRootView().findViewById(R.id.btn_right);

    }

    /**
     * 设置标题
     *
     * @param title 标题
     */
    public void setTitle(String title) {
        // Guards against a layout without a title view, where the lookup returns null.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public Button getBackButton() {
        return backButton;
    }

    public TextView getTitleText() {
        return titleView;
    }

    /** The bar, whose background takes the theme colour. */
    public View getContainer() {
        return rootView;
    }

    public View getContainerView() {
        return rootView;
    }

    /** The box holding the right button. */
    public View getRightLayout() {
        // Returns the right button's direct parent, so changes apply to the whole box rather than
        // to the button alone.
        return (View) cancelButton.getParent();
    }

    @Override
    public View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.v_title_pep, null);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        // With any non-Activity context, the back button does nothing.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        NBSActionInstrumentation.onClickEventExit();
    }
}
