/*
 * Filters headset broadcasts and forwards them to the HeadsetStateListener given through
 * setListener; without a listener nothing happens.
 */
package com.dorlavio.szjc.sdk.player.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives HEADSET_PLUG and tells its listener whether the headset was plugged in (state 1) or
 * pulled out (state 0).
 */
public class HeadPhonePlugReceiver extends BroadcastReceiver {
    private HeadsetStateListener listener;

    public void setListener(HeadsetStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without the state extra are dropped, so the default of 0 below never turns an
        // incomplete intent into an unplug.
        if (listener == null || !Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) || !intent.hasExtra("state")) {
            return;
        }
        // Any state other than 1 counts as unplugged.
        if (intent.getIntExtra("state", 0) == 1) {
            listener.onPlugged();
        } else {
            listener.onUnplugged();
        }
    }
}
