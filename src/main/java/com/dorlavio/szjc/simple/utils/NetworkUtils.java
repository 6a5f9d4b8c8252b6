/*
 * Wraps each app listener in an sdk network listener and keeps the pair in watches, so the same
 * listener object can later be removed from the sdk. Registration and removal are both
 * synchronized on the class, and both go through that map.
 */
package com.dorlavio.szjc.simple.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 网络状态：Wi-Fi 判断、打开无线设置，以及网络断开/连上的监听 —
 * the app's names for the sdk's network watch (com.dorlavio.szjc.sdk.util.NetworkUtils).
 */
public class NetworkUtils {

    public enum NetworkType {
        NONE, WIFI, MOBILE, OTHER
    }

    public interface OnNetworkStatusChangedListener {
        void onDisconnected();

        void onConnected(NetworkType networkType);
    }

    private static final Map<OnNetworkStatusChangedListener, com.dorlavio.szjc.sdk.util.NetworkUtils.NetworkListener> watches = new HashMap<>();

    public static boolean isWifiConnected() {
        return com.dorlavio.szjc.sdk.util.NetworkUtils.isWifiConnected();
    }

    public static void openWirelessSettings() {
        com.dorlavio.szjc.sdk.util.NetworkUtils.openWirelessSettings();
    }

    public static synchronized void registerNetworkStatusChangedListener(final OnNetworkStatusChangedListener listener) {
        // Ignoring a repeat keeps the sdk from calling the same listener twice for one change.
        if (listener == null || watches.containsKey(listener)) {
            return;
        }
        com.dorlavio.szjc.sdk.util.NetworkUtils.NetworkListener watch = new com.dorlavio.szjc.sdk.util.NetworkUtils.NetworkListener() {
            @Override
            public void onNetworkLost() {
                listener.onDisconnected();
            }

            @Override
            public void onNetworkTypeChanged(com.dorlavio.szjc.sdk.util.NetworkUtils.NetworkType type) {
                // Maps the sdk type by constant name, e.g. WIFI to WIFI. Every sdk constant
                // therefore needs a same-named constant here, or valueOf throws.
                listener.onConnected(NetworkType.valueOf(type.name()));
            }
        };
        watches.put(listener, watch);
        com.dorlavio.szjc.sdk.util.NetworkUtils.addNetworkListener(watch);
    }

    public static synchronized void unregisterNetworkStatusChangedListener(OnNetworkStatusChangedListener listener) {
        // A listener that was never registered finds no wrapper, and nothing is removed from the
        // sdk.
        com.dorlavio.szjc.sdk.util.NetworkUtils.NetworkListener watch = watches.remove(listener);
        if (watch != null) {
            com.dorlavio.szjc.sdk.util.NetworkUtils.removeNetworkListener(watch);
        }
    }
}
