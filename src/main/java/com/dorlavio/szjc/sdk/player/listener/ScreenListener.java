/*
 * Maps the two screen broadcasts onto the PlayStateListener callbacks; every other action, and
 * anything received before setListener, is ignored.
 */
package com.dorlavio.szjc.sdk.player.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives SCREEN_ON and SCREEN_OFF and tells its listener (onNext when the screen goes off,
 * onPrevious when it comes on).
 */
public class ScreenListener extends BroadcastReceiver {
    private PlayStateListener listener;

    public void setListener(PlayStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null) {
            return;
        }
        // Actions other than these two fall through both branches and reach no callback.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            listener.onNext();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            listener.onPrevious();
        }
    }
}
