/*
 * A modal confirm dialog with a title row, an icon, a message and confirm/cancel buttons, built on
 * a fixed layout and style. Callers store text, listeners and title visibility through the
 * setters, and onCreate then looks up the views, copies the stored values into them and wires the
 * buttons, in that order. initViews and bindData run only from onCreate, so values stored after
 * the dialog is first created never reach the views. A button click calls only its matching
 * listener, and any dismissal is left to that listener.
 */
package com.dorlavio.szjc.sdk.read.dia;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.dorlavio.szjc.sdk.R;

public class ConfirmDialog2 extends Dialog {
    private TextView titleView;
    private TextView messageView;
    private Button commitButton;
    private Button cancelButton;
    private OnConfirmListener confirmListener;
    private OnCancelListener cancelListener;

    /**
     * Text for the views, copied in bindData; a null value leaves the text the layout already
     * shows.
     */
    private String titleText;
    private String messageText;
    private String commitText;
    private String cancelText;
    /**
     * Passed unchanged to the icon view in bindData.
     */
    private int iconRes;
    /**
     * Defaults to true and is read only in initViews, so setTitleVisible has effect only when
     * called before the dialog is first shown.
     */
    private boolean titleVisible = true;
    private ImageView iconView;
    private LinearLayout titleLayout;

    public ConfirmDialog2(Context context) {
        super(context, R.style.PepBaseDiaStyle);
    }

    public void setMessage(String message) {
        this.messageText = message;
    }

    /**
     * A null text keeps any earlier text, but the listener is replaced even when null, and a null
     * listener makes the cancel button do nothing on click.
     */
    public void setCancel(String cancelText, OnCancelListener onCancelListener) {
        if (cancelText != null) {
            this.cancelText = cancelText;
        }
        this.cancelListener = onCancelListener;
    }

    /**
     * Same rule as setCancel: a null text keeps the earlier text, and the listener is always
     * replaced.
     */
    public void setConfirm(String confirmText, OnConfirmListener onConfirmListener) {
        if (confirmText != null) {
            this.commitText = confirmText;
        }
        this.confirmListener = onConfirmListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dia_confirm_pep);
        // Taps outside the window do not close the dialog, so the buttons are the main way out.
        setCanceledOnTouchOutside(false);
        // initViews must run first, because bindData and bindListeners both use the view fields it
        // assigns.
        initViews();
        bindData();
        bindListeners();
    }

    private void bindListeners() {
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enter and exit calls bracket the listener so the instrumentation records one
                // complete click.
                NBSActionInstrumentation.onClickEventEnter(v, this);
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }



    /**
     * Each null check keeps the layout's own text when no value was stored.
     */
    private void bindData() {
        if (titleText != null) {
            titleView.setText(titleText);
        }
        if (messageText != null) {
            messageView.setText(messageText);
        }
        if (commitText != null) {
            commitButton.setText(commitText);
        }
        if (cancelText != null) {
            cancelButton.setText(cancelText);
        }
        iconView.setImageResource(iconRes);
    }

    private void initViews() {
        commitButton = (Button) this.findViewById(R.id.btn_commit);
        cancelButton = (Button) this.findViewById(R.id.btn_cancle);
        messageView = (TextView) this.findViewById(R.id.message);
        titleView = (TextView) this.findViewById(R.id.tv_title);
        iconView = (ImageView) this.findViewById(R.id.iv_icon);
        titleLayout = (LinearLayout) this.findViewById(R.id.ll_title);
        // Only the title row is toggled; the title text view inside it is still filled by
        // bindData.
        if(titleVisible){
            titleLayout.setVisibility(View.VISIBLE);
        }else {
            titleLayout.setVisibility(View.GONE);
        }
    }





    public interface OnCancelListener {
         void onCancel();
    }

    public interface OnConfirmListener {
         void onConfirm();
    }

    public void setTitleVisible(boolean titleVisible) {
        this.titleVisible = titleVisible;
    }
}
