package com.dravatix.library.networkmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Asks the system's connectivity and telephony services about the device's network.
 */
public class NetworkStatusChecker {
	private static NetworkStatusChecker _instance = new NetworkStatusChecker();

	private NetworkStatusChecker() {}

	public static NetworkStatusChecker me() {
		return _instance;
	}

	private NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network both lead the checks below to answer false.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	// a network is connected (Wi-Fi or mobile)
	public boolean isEnabledNetwork(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	// the connected network is Wi-Fi
	public boolean isConnectedWifi(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// Disconnected Wi-Fi counts as false. So does a connected mobile network.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	// the device has a mobile (3G) radio
	public boolean is3GSupported(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Reports only whether a radio exists, not whether it is connected; for that use
		// isEnabledNetwork.
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
}
