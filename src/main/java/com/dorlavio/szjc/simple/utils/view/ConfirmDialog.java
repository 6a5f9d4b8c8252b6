/*
 * Builds a two-button confirm dialog on first show. onCreate calls initView to bind the views and
 * apply the title and confirm-button visibility flags, initData to copy the stored texts, and
 * initEvent to wire each button to its listener. A stored text that is null leaves the layout's
 * own text. Neither button dismisses the dialog, so the listeners must do that themselves.
 */
package com.dorlavio.szjc.simple.utils.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.dorlavio.szjc.simple.R;

/**
 * A confirm and cancel dialog. Title, message, button texts and visibility flags are copied to
 * the views only in onCreate, which runs on the first show(). They must therefore be set before
 * that, and later changes do not reach the views.
 */
public class ConfirmDialog extends Dialog {

    private Button cancelButton;
    /**
     * Public, but assigned only in initView, so it is null until the dialog has been created.
     */
    public Button confirmButton;
    private LinearLayout llTitle;
    private OnCancelClickListener onCancelClickListener;
    private OnConfirmClickListener onConfirmClickListener;
    private String cancelInfo;
    private String confirmInfo;
    private TextView tvTitle;
    private String titleInfo;
    /**
     * Read only in initView. Title hiding and confirm-button hiding both default to shown.
     */
    private boolean isShowTitle = true;
    private TextView tvMessage;
    private String messageInfo;
    /**
     * Public flag read only in initView. Setting it false before the first show hides the confirm
     * button, and later changes have no effect.
     */
    public boolean isConfirmButton = true;
    private int icon;

    public ConfirmDialog(Context context) {
        super(context, R.style.MyBaseDialog);
    }

    /**
     * A null btnText keeps the earlier or layout text, but the listener is replaced either way,
     * even with null.
     */
    public void setCancelClickListener(String btnText,OnCancelClickListener onCancelClickListener){
        if (btnText!=null){
            cancelInfo= btnText;
        }
        this.onCancelClickListener = onCancelClickListener;
    }


    public void setOnConfirmClickListener(String title,OnConfirmClickListener onConfirmClickListener){
        if (title!=null){
            confirmInfo = title;
        }
        this.onConfirmClickListener = onConfirmClickListener;
    }

    /**
     * Replaces only the listener and keeps any confirm text set earlier.
     */
    public void setOnConfirmClickListener(OnConfirmClickListener onConfirmClickListener){
        this.onConfirmClickListener = onConfirmClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_confirm_pep);
        this.setCanceledOnTouchOutside(false);
        // initView has to come first, because initData and initEvent use the views it looks up.
        initView();
        initData();
        initEvent();

    }

    private void initEvent() {
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                if (onConfirmClickListener!=null){
                    onConfirmClickListener.onConfirmClick();
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                if (onCancelClickListener!=null){
                    onCancelClickListener.onCancelClick();
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    private void initData(){
        if (titleInfo!=null){
            tvTitle.setText(titleInfo);
        }
        if (messageInfo!=null){
            tvMessage.setText(messageInfo);
            // The message view is made visible only when a message was set, so without one it
            // keeps the layout's visibility.
            tvMessage.setVisibility(View.VISIBLE);
        }
        if (confirmInfo!=null){
            confirmButton.setText(confirmInfo);
        }
        if (cancelInfo!=null){
            cancelButton.setText(cancelInfo);
        }
    }


    private void initView() {
        confirmButton = (Button) findViewById(R.id.btn_commit);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvMessage = (TextView) findViewById(R.id.tv_message);
        llTitle = (LinearLayout) findViewById(R.id.ll_title);
        if (isShowTitle){
            llTitle.setVisibility(View.VISIBLE);
        }else {
            llTitle.setVisibility(View.GONE);
        }
        if (isConfirmButton){
            confirmButton.setVisibility(View.VISIBLE);
        }else{
            confirmButton.setVisibility(View.GONE);
        }

    }

    /**
     * Overloads, and does not override, Dialog.setTitle(CharSequence). A String argument binds
     * here and only stores the text for initData, while a CharSequence argument goes to Dialog's
     * own title.
     */
    public void setTitle(String title){
        titleInfo = title;
    }

    /**
     * Applied only in initView, as the title row's visibility.
     */
    public void setShowTitles(boolean isShowTitle) {
        this.isShowTitle = isShowTitle;
    }

    public interface OnCancelClickListener {
        public void onCancelClick();
    }

    public interface OnConfirmClickListener {
        public void onConfirmClick();
    }

    public void setMessage(String message){
        messageInfo = message;
    }
    public void setIcon(int icon){
        this.icon = icon;
    }
}
