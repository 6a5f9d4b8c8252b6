/*
 * Dialog that shows a loading message centered in its window: it inflates a fixed layout, finds
 * its message text view and sets the text, which setMessage can later replace.
 */
package com.dorlavio.szjc.sdk.base.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.dorlavio.szjc.sdk.R;

public class LoadingDialog extends Dialog {

    private TextView messageView;

    public LoadingDialog(Context context, String message) {
        // Without a style argument, the dialog uses the library's base dialog style.
        this(context, R.style.PepBaseDiaStyle, message);
    }

    public LoadingDialog(Context context, int style, String message) {
        super(context, style);
        this.setContentView(R.layout.pep_cus_dia);
        this.getWindow().getAttributes().gravity = Gravity.CENTER;
        this.messageView = (TextView) this.findViewById(R.id.id_tv_loadingmsg);
        // The null checks keep the dialog usable if the layout lacks that text view.
        if (null != messageView) {
            messageView.setText(message);
        }
    }

    public void setMessage(String msg) {
        if (null != messageView) {
            messageView.setText(msg);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

}
