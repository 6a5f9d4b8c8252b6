/*
 * Puts this AudioPlayerView into an untitled dialog anchored at the bottom of the screen, built on
 * the first show2 call and reused afterwards. Showing goes through show2 and hiding through hide;
 * any dismissal of the dialog leads to release.
 */
package com.dorlavio.szjc.sdk.player;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

/**
 * The audio bar for a resource opened outside the page (from the resource list): it shows itself
 * in a dialog at the bottom of the screen and lets the audio go when the dialog closes.
 */
public class ResourcePlayer extends AudioPlayerView {
    private Dialog dialog;

    public ResourcePlayer(Context context) {
        super(context);
    }

    @Override
    public void show2(String title) {
        super.show2(title);
        // The dialog is built once; later show2 calls only show it again if it was closed.
        if (dialog == null) {
            dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background leaves only the view itself visible, with no
                // dialog frame.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.BOTTOM);
            }
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    // Runs on every dismissal, whether it comes from hide or from the user closing
                    // the dialog.
                    release();
                }
            });
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    public void hide() {
        super.hide();
        // Only a showing dialog is dismissed; that dismissal then triggers release through the
        // listener set in show2.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
