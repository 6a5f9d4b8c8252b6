/*
 * Callback pair that HeadPhonePlugReceiver calls when a headset is plugged in or pulled out.
 */
package com.dorlavio.szjc.sdk.player.listener;

/**
 * Told when a headset is plugged in or pulled out.
 */
public interface HeadsetStateListener {
    void onPlugged();

    void onUnplugged();
}
