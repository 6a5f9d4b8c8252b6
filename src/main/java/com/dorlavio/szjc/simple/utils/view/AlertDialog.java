/*
 * Shows a single-button message dialog. The message given to the constructor is written to the
 * view in onCreate, on the first show. The button only forwards the click to the registered
 * listener and does not dismiss the dialog itself.
 */
package com.dorlavio.szjc.simple.utils.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.dorlavio.szjc.simple.R;

public class AlertDialog extends Dialog {
	private Button yes;
	private TextView messageTv;
	private String msg;
	private onYesOnclickListener yesOnclickListener;

	public void setYesOnclickListener(onYesOnclickListener yesOnclickListener) {
		this.yesOnclickListener = yesOnclickListener;
	}

	public AlertDialog(Context context, String msg) {
		super(context, R.style.MyDialog);
		this.msg = msg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.alert_dialog_layout);
		// Stops a tap outside from closing the dialog; the back key is not affected by this call.
		this.setCanceledOnTouchOutside(false);
		// initView must run before initEvent, which uses the button found there.
		initView();
		initEvent();

	}

	private void initEvent() {
		yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NBSActionInstrumentation.onClickEventEnter(v, this);
				// With no listener the click does nothing and the dialog stays open.
				if (yesOnclickListener != null) {
					yesOnclickListener.onYesClick();
				}
				NBSActionInstrumentation.onClickEventExit();
			}
		});

	}

	private void initView() {
		yes = (Button) findViewById(R.id.btn_commit);
		messageTv = (TextView) findViewById(R.id.message);
		messageTv.setText(msg);
	}

	public interface onYesOnclickListener {
		public void onYesClick();
	}

}
