/*
 * Reads the active connection from ConnectivityManager and sorts it into NONE, WIFI, MOBILE or
 * OTHER; the query methods ask anew on each call. Listeners share one static list and one
 * broadcast receiver. The receiver is registered when the first listener arrives and unregistered
 * when the list empties. It tells listeners only when the type differs from the last one it saw.
 */
package com.dorlavio.szjc.sdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.dorlavio.szjc.sdk.SzjcSdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's network state, and listeners told when it is lost or its type changes.
 */
@SuppressWarnings("deprecation")
public class NetworkUtils {

    public enum NetworkType {
        NONE, WIFI, MOBILE, OTHER
    }

    public interface NetworkListener {
        void onNetworkLost();

        void onNetworkTypeChanged(NetworkType type);
    }

    /**
     * Copy-on-write, so onReceive can walk the list while listeners are added or removed. A
     * listener added twice is told twice and needs two removals.
     */
    private static final List<NetworkListener> listeners = new CopyOnWriteArrayList<>();
    private static BroadcastReceiver receiver;

    /**
     * Null when the connectivity service or an active network is missing.
     */
    private static NetworkInfo active() {
        ConnectivityManager cm = (ConnectivityManager) SzjcSdk.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    private static NetworkType getNetworkType() {
        NetworkInfo info = active();
        // An active network that is not connected yet also counts as NONE.
        if (info == null || !info.isConnected()) return NetworkType.NONE;
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return NetworkType.WIFI;
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) return NetworkType.MOBILE;
        return NetworkType.OTHER;
    }

    public static boolean isConnected() {
        return getNetworkType() != NetworkType.NONE;
    }

    public static boolean isWifiConnected() {
        return getNetworkType() == NetworkType.WIFI;
    }

    /** The connection in use is mobile data. */
    public static boolean isMobileData() {
        return getNetworkType() == NetworkType.MOBILE;
    }

    public static boolean isMobileAvailable() {
        return isMobileData();
    }

    public static void openWirelessSettings() {
        // The sdk context need not be an Activity, and starting an activity from outside one needs
        // FLAG_ACTIVITY_NEW_TASK.
        SzjcSdk.getContext().startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The first listener starts watching connectivity changes; the last one removed stops it. */
    public static synchronized void addNetworkListener(NetworkListener listener) {
        listeners.add(listener);
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                // Captured at registration, so a broadcast that reports the type already known is
                // dropped.
                private NetworkType last = getNetworkType();

                @Override
                public void onReceive(Context context, Intent intent) {
                    NetworkType now = getNetworkType();
                    if (now == last) return;
                    last = now;
                    for (NetworkListener l : listeners) {
                        // Example: WIFI to NONE calls onNetworkLost, while WIFI to MOBILE or NONE
                        // to WIFI calls onNetworkTypeChanged with the new type.
                        if (now == NetworkType.NONE) l.onNetworkLost();
                        else l.onNetworkTypeChanged(now);
                    }
                }
            };
            SzjcSdk.getContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static synchronized void removeNetworkListener(NetworkListener listener) {
        listeners.remove(listener);
        // The receiver goes only when no listener is left; removing a listener that was never
        // added leaves the list as it was.
        if (listeners.isEmpty() && receiver != null) {
            SzjcSdk.getContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
