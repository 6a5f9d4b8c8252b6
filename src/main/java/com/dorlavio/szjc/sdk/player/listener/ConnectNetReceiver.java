/*
 * Checks the active network through ConnectivityManager on each connectivity broadcast and maps
 * the result onto the listener's two callbacks. Other actions, and any broadcast arriving before
 * setListener, are ignored.
 */
package com.dorlavio.szjc.sdk.player.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives CONNECTIVITY_CHANGE and tells its listener: onPrevious when a network is connected,
 * onNext when none is (the player's network callbacks).
 */
public class ConnectNetReceiver extends BroadcastReceiver {
    private PlayStateListener listener;

    public void setListener(PlayStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as disconnected and goes to
        // onNext.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            listener.onPrevious();
        } else {
            listener.onNext();
        }
    }
}
