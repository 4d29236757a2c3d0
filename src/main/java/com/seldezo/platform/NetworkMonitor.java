/*
 * Process-wide singleton that caches the active network's type, cellular subtype and connected
 * flag, and derives a link class, a retry count and an endpoint label from them. The cache changes
 * only in refreshNetworkState; before the first call it reports no network, with type and subtype
 * -1. The WifiManager-based methods act on the Wi-Fi radio directly, read none of the cached
 * fields, and swallow any exception the platform throws.
 */
package com.seldezo.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import app.session.ConnectionState;

import com.seldezo.ui.SeldezoBaseApplication;

@SuppressWarnings("deprecation")
public class NetworkMonitor implements ConnectionState {
	private static final NetworkMonitor instance = new NetworkMonitor();
	
	public static NetworkMonitor getInstance() {
		return instance;
	}

	private int networkType = -1;
	private int networkSubtype = -1;
	private boolean isConnected = false;

	private NetworkMonitor() {
	}

	/**
	 * The ConnectivityManager type of the active network, or -1 when there is none.
	 */
	public int getNetworkType() {
		return networkType;
	}

	/**
	 * Wired Ethernet counts as Wi-Fi here, so it gets the same retry count and endpoint label.
	 */
	public boolean isWifi() {
		switch (networkType) {
			case ConnectivityManager.TYPE_WIFI:
			case ConnectivityManager.TYPE_ETHERNET:
				return true;
		}
		return false;
	}

	private boolean isThreeG() {
		if (isWifi()) {
			return false;
		}
		switch (networkSubtype) {
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				return true;
		}
		return false;
	}

	/**
	 * WiMAX counts as 4G by network type alone; otherwise only an LTE subtype qualifies.
	 */
	private boolean isFourG() {
		if (networkType == ConnectivityManager.TYPE_WIMAX) {
			return true;
		}
		switch (networkSubtype) {
			case TelephonyManager.NETWORK_TYPE_LTE:
				return true;
		}
		return false;
	}

	@Override
	public boolean isConnected() {
		return isConnected;
	}
	
	/**
	 * Checks link classes fastest first: Wi-Fi 80, 4G 40, 3G 20, anything else 0. An LTE subtype
	 * on a TYPE_MOBILE network yields 40; with nothing cached, type and subtype are -1 and the
	 * result is 0.
	 */
	@Override
	public int getRetryCount() {
		if (isWifi()) {
			return 80;
		}
		if (isFourG()) {
			return 40;
		}
		if (isThreeG()) {
			return 20;
		}
		return 0;
	}
	
	/**
	 * Unlike getRetryCount this checks the connected flag first; a connected network that matches
	 * no faster class is labelled 2G.
	 */
	@Override
	public String getEndpoint() {
		if (!isConnected) {
			return "None";
		}
		if (isWifi()) {
			return "WiFi";
		}
		if (isFourG()) {
			return "4G";
		}
		if (isThreeG()) {
			return "3G";
		}
		return "2G";
	}
	
	@Override
	public void setConnected(boolean mode) {
		WifiManager wifi = (WifiManager)SeldezoBaseApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi == null) {
			return;
		}
		try {
			if (mode) {
				wifi.reconnect();
			} else {
				wifi.disconnect();
			}
		} catch (Throwable t) {
		}
	}

	@Override
	public void setReconnecting(boolean mode) {
		WifiManager wifi = (WifiManager)SeldezoBaseApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi == null) {
			return;
		}
		try {
			wifi.setWifiEnabled(mode);
		} catch (Throwable t) {
		}
	}

	/**
	 * True unless the Wi-Fi radio is disabled or disabling; a missing WifiManager or an exception
	 * from getWifiState also yields true.
	 */
	@Override
	public boolean isSecure() {
		WifiManager wifi = (WifiManager)SeldezoBaseApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi == null) {
			return true;
		}
		boolean enabled = true;
		try {
			int state = wifi.getWifiState();
			if ((state == WifiManager.WIFI_STATE_DISABLED) || (state == WifiManager.WIFI_STATE_DISABLING)) {
				enabled = false;
			}
		} catch (Throwable t) {
		}
		return enabled;
	}
	
	/**
	 * Rereads the active network from ConnectivityManager; when none can be obtained, all three
	 * fields return to their no-network values.
	 */
	public void refreshNetworkState() {
		ConnectivityManager cm = (ConnectivityManager)SeldezoBaseApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		try {
			if (cm != null) {
				info = cm.getActiveNetworkInfo();
			}
		} catch (Throwable t) {
		}
		if (info != null) {
			isConnected = info.isConnected();
			networkType = info.getType();
			int s = -1;
			// The telephony subtype is queried only for a connected non-Wi-Fi link, so Wi-Fi,
			// Ethernet and disconnected networks keep subtype -1.
			if (isConnected && !isWifi()) {
				TelephonyManager m = (TelephonyManager)SeldezoBaseApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
				if (m != null) {
					try {
						s = m.getNetworkType();
					} catch (Throwable t) {
						s = -1;
					}
				}
			}
			networkSubtype = s;
		} else {
			isConnected = false;
			networkType = -1;
			networkSubtype = -1;
		}
	}
}
