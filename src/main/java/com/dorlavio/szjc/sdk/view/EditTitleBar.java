/*
 * Title bar view with a back button that finishes the hosting Activity. It also exposes a right
 * button, an edit icon container and a second cancel control to callers. The constructor looks up
 * each child in the inflated root and fills the base class's title, content, confirm and cancel
 * slots. The back button doubles as the confirm button.
 */
package com.dorlavio.szjc.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.base.view.CustomDialogView;

/**
 * 带编辑和取消按钮的标题栏视图
 */
@NBSInstrumented
public class EditTitleBar extends CustomDialogView implements View.OnClickListener {

    /**
     * Field initialisers run after super(context) returns, so this lookup sees the root view as
     * the base constructor left it.
     */
    private final Button backButton = (Button) getRootView().findViewById(R.id.iv_back);
    private View editButtonContainer;
    private ImageView editImage;
    View cancelButton2;


    public EditTitleBar(Context context) {
        super(context);
        titleView = (TextView) getRootView().findViewById(R.id.title);
        contentView = getRootView().findViewById(R.id.line);
        confirmButton = backButton;
        backButton.setOnClickListener(this);
        cancelButton = (Button) getRootView().findViewById(R.id.btn_right);
        editButtonContainer = getRootView().findViewById(R.id.f_edit);
        editImage = (ImageView) getRootView().findViewById(R.id.edit);
        cancelButton2 = getRootView().findViewById(R.id.btn_cancle);
    }

    public View getCancelButton2() {
        return cancelButton2;
    }

    public View getEditImage() {
        return editImage;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.v_title_my_book_pep, null);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        // Only an Activity context can be finished; with any other context the click does nothing.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        NBSActionInstrumentation.onClickEventExit();
    }
}
