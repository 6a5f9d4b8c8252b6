/*
 * Collects device identifiers and a single location fix for analytics records, keeping everything
 * in static fields shared by all callers. init must run first: it stores the context, looks up the
 * telephony and location services and starts location requests, and every other method reads those
 * fields. The derived unique id is computed only when neither the in-memory copy nor the stored
 * "uniqueuid" preference exists, and is then persisted. Latitude, longitude and address return
 * empty strings until a listener stores the first fix; getAddress then reverse-geocodes that fix
 * and caches the text.
 */
package com.velvalix.frame.analytics;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;

class DeviceUtils {
	private static TelephonyManager telephonyManager;
	private static LocationManager locationManager;
	private static BluetoothAdapter bluetoothAdapter;
	private static String uniqueId = "";
	private static String cachedValue = "";
	private static Context context;
	/**
	 * Cached reverse-geocoded text; it stays empty until a lookup returns a result, and an empty
	 * value makes the next getAddress call look it up again.
	 */
	private static String address = "";
	/**
	 * First fix from either provider; once set it is never replaced.
	 */
	private static Location lastLocation;
	private static Geocoder geocoder;

	/**
	 * Returns the subscriber id, or an empty string when READ_PHONE_STATE is not granted, the
	 * platform returns null or the call throws; context and telephonyManager must already be set
	 * by init.
	 */
	public static String getImsi() {
		String result = "";
		try {
			if (!CommonUtils.hasPermission(context,
					Manifest.permission.READ_PHONE_STATE)) {
				Logger.error("UMSAgent", DeviceUtils.class, "READ_PHONE_STATE permission should be added into AndroidManifest.xml.");
				return result;
			}
			result = telephonyManager.getSubscriberId();
			Logger.debug("UMSAgent", DeviceUtils.class, "getIMSI()=" + result);
			if (result == null) {
				result = "";
			}
		} catch (Exception e) {
			Logger.exception("UMSAgent", e);
		}
		return result;
	}

	/**
	 * Must be called before any other method here; a failure looking up services is only logged,
	 * and location requests are still attempted.
	 */
	public static void init(Context ctx) {
		context = ctx;
		try {
			telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		} catch (Exception e) {
			Logger.error("UMSAgent", DeviceUtils.class, e.toString());
		}
		// Location is requested only here, so the fix arrives asynchronously some time after init
		// returns.
		requestLocation();
	}

	public static String getUniqueId() {
		// The empty string means "not computed yet"; an exception leaves it empty so the next call
		// tries again.
		if (uniqueId.equals("")) {
			try {
				PrefStore store = new PrefStore(context);
				String mUniqueUID = store.getString("uniqueuid", "");
				if (!mUniqueUID.equals("")) {
					uniqueId = mUniqueUID;
				} else {
					// Hashes android id, IMSI and hardware id concatenated; a missing IMSI (no
					// permission) still gives a hash from the remaining inputs, and storing it
					// keeps the id stable if permissions change later.
					uniqueId = CommonUtils
							.hash(getAndroidId() + getImsi() + CommonUtils
									.getHardwareId(context));
					store.putString("uniqueuid", uniqueId);
				}
			} catch (Exception e) {
				Logger.exception("UMSAgent", e);
			}
		}
		return uniqueId;
	}

	/**
	 * Returns the latitude as text, or "" before the first fix.
	 */
	public static String getLatitude() {
		if (lastLocation != null) {
			return String.valueOf(lastLocation.getLatitude());
		}
		return "";
	}

	public static String getLongitude() {
		if (lastLocation != null) {
			return String.valueOf(lastLocation.getLongitude());
		}
		return "";
	}

	public static String getAddress() {
		// Needs a fix, a geocoder (created by the same listener that stores the fix) and an
		// available geocoding backend; otherwise returns "".
		if (lastLocation != null && geocoder != null && Geocoder.isPresent()) {
			try {
				if (TextUtils.isEmpty(address)) {
					// Asks for one result; admin area and locality are joined with no separator,
					// and a missing part becomes empty.
					List<Address> addresses = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
					if (addresses != null && addresses.size() > 0) {
						Address adds = addresses.get(0);
						String area = adds.getAdminArea();
						String locality = adds.getLocality();
						address = (area == null ? "" : area) + (locality == null ? "" : locality);
					}
				}
			} catch (IOException e) {
				// On an I/O failure the cached address stays empty, so the next call retries the
				// lookup.
				e.printStackTrace();
			}
			return address;
		}
		return "";
	}

	private static String getAndroidId() {
		String result = "";
		try {
			result = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (result == null) {
				result = "";
			}
		} catch (Exception e) {
			Logger.exception("UMSAgent", e);
		}
		return result;
	}

	/**
	 * Returns without requesting anything when neither fine nor coarse location is granted.
	 */
	private static void requestLocation() {
		Logger.debug("UMSAgent", DeviceUtils.class, "getLocation");
		if (ActivityCompat.checkSelfPermission(context, Manifest
				.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission
				(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		try {
			// getProviders(true) lists only enabled providers, so a disabled GPS or network
			// provider gets no listener.
			List<String> providers = locationManager.getProviders(true);
			if (providers != null && providers.size() > 0) {
				// only the first fix is kept; each listener unregisters itself
				if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
					// Network updates with no minimum interval and a 1 m minimum distance; the
					// listener unregisters itself on its first fix.
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 1, new LocationListener
							() {
						@Override
						public void onLocationChanged(Location location) {
							// The null check keeps whichever provider reports first; a later fix
							// from the other listener is dropped.
							if (lastLocation == null) {
								lastLocation = location;
							}
							if (geocoder == null) {
								geocoder = new Geocoder(context);
							}
							locationManager.removeUpdates(this);
						}

						@Override
						public void onStatusChanged(String provider, int status, Bundle extras) {

						}

						@Override
						public void onProviderEnabled(String provider) {
							// A provider enable or disable event also unregisters the listener,
							// ending location collection for that provider without a fix.
							locationManager.removeUpdates(this);
						}

						@Override
						public void onProviderDisabled(String provider) {
							locationManager.removeUpdates(this);
						}
					});
				}
				if (providers.contains(LocationManager.GPS_PROVIDER)) {
					// GPS updates with a 1 ms minimum interval and a 5 m minimum distance, handled
					// the same first-fix-wins way as the network listener.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 5, new LocationListener() {
						@Override
						public void onLocationChanged(Location location) {
							if (lastLocation == null) {
								lastLocation = location;
							}
							if (geocoder == null) {
								geocoder = new Geocoder(context);
							}
							locationManager.removeUpdates(this);
						}

						@Override
						public void onStatusChanged(String provider, int status, Bundle extras) {

						}

						@Override
						public void onProviderEnabled(String provider) {
							locationManager.removeUpdates(this);
						}

						@Override
						public void onProviderDisabled(String provider) {
							locationManager.removeUpdates(this);
						}
					});
				}
			}
		} catch (Exception e) {
			// Exceptions, such as a null locationManager after a failed service lookup in init,
			// are logged and swallowed.
			Logger.error("UMSAgent", DeviceUtils.class, e.toString());
		}
	}
}
