/*
 * Shows a non-cancelable reminder dialog that tells the user how many minutes they have used the
 * app, using the interval stored in ProtectEyeHelper. onCreate sets the layout and posts
 * showPrompt to the main-thread handler, so the dialog is built after onCreate returns. The dialog
 * is created once and then reused. Its only exit is the OK button, which closes the dialog and the
 * activity and tells the helper to hide the prompt and start counting down again.
 */
package com.dorlavio.szjc.simple.mvp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.dorlavio.szjc.simple.R;
import com.dorlavio.szjc.simple.utils.ProtectEyeHelper;

/**
 * @Desicrpion 护眼模式提醒Activity
 */
@NBSInstrumented
public class ProtectEyePromptActivity extends Activity {

    private AlertDialog dialog;

    /**
     * Created with the looper of the constructing thread, which is the main thread for an
     * activity, so posted work runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.myLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protect_eye_prompt);

        // Posting defers the dialog until the current message finishes, which is after onCreate
        // has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showPrompt();
            }
        });
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Sets the window to full opacity each time the activity starts.
        params.alpha = 1.0f;
        getWindow().setAttributes(params);
        NBSAppInstrumentation.activityStartEndIns();
    }

    private void showPrompt() {
        // The dialog is built only on the first call; later calls show the same instance again.
        if (dialog == null) {

            Activity activity = this;
            View contentView = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.layout_dialog_protect_eye, null);
            // If inflation yields nothing, the activity closes without showing a prompt.
            if (contentView == null) {
                finish();
                return;
            }

            Button okButton = (Button) contentView.findViewById(R.id.btn_ok);
            TextView tvTitle = (TextView) contentView.findViewById(R.id.tv_title);

            // Replaces the "30" in the template with the configured minutes, so 45 gives 您已使用45分钟.
            tvTitle.setText("您已使用30分钟".replace("30", ProtectEyeHelper.getInstance().getTimeOfProtectEye() + ""));

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    // The dialog is dismissed before finish so its window closes while the
                    // activity is still alive; the helper is then told the prompt is closed so it
                    // can restart its countdown.
                    dialog.dismiss();
                    finish();
                    ProtectEyeHelper.getInstance().closeShowPormptAndReCountDown();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });

            // setCancelable(false) blocks back presses and outside taps from closing the dialog,
            // so OK is the only way out.
            dialog = new AlertDialog.Builder(this).setView(contentView).setCancelable(false).create();
        }

        dialog.show();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // These lifecycle overrides only wrap the superclass call with instrumentation calls.
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
