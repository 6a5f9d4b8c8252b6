/*
 * Reads the values for one record from system services and network interfaces at each call, with
 * nothing cached. Every failure is caught and turned into "", except for the model, which is read
 * directly.
 */
package com.velvalix.frame.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network and device fields of an analytics record; "" where they can't be read.
 */
public class NetworkInfo2 {

	/** "WIFI", "MOBILE", ... of the active network, or "". */
	public static String getNetworkType(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// A network that exists but is not connected, or no network at all, gives "".
			return info != null && info.isConnected() ? info.getTypeName() : "";
		} catch (Exception e) {
			return "";
		}
	}

	public static String getCarrier(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String name = tm.getNetworkOperatorName();
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	/** The first IPv4 address of the device that is not loopback. */
	public static String getIpAddress(Context context) {
		try {
			// Interfaces and addresses are walked in the order the system lists them, so which
			// address wins when several are up depends on that order. IPv6 addresses are skipped.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception ignored) {
		}
		return "";
	}

	public static String getDeviceModel(Context context) {
		return Build.MODEL;
	}
}
