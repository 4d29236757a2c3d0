package com.seldezo.client.core;

import com.seldezo.core.KeyValueStore;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.AppStorage;

import java.util.ArrayList;
import java.util.List;

public class NetworkConfig {
	private static ServerAddress[] servers;
	private static String hostName = "";
	private static String hostUrl = "";
	/**
	 * Defaults are assigned directly, not through the clamping setters below.
	 */
	private static int connectTimeout = 230000;
	private static int sendTimeout = 230000;
	private static int readTimeout = 30000;
	private static int pingTimeout = 30000;
	private static String licensee = "";
	private static final String SUPERNODES_KEY = "supernodes";

	/**
	 * The licensee named in this build; empty for an unlicensed build.
	 */
	public static String getLicensee() {
		return licensee;
	}

	/**
	 * The page offered to open in a browser when sign-in fails, for example behind a hotspot login.
	 */
	public static String getBrowserUrl() {
		return getCheckUrl();
	}

	/**
	 * Keep-alive intervals in ms: server keep-alive (snka) and relay keep-alive (rlka), from the
	 * settings that hold them in seconds.
	 */
	public static int getSnkaMobileMs() {
		return AppGlobals.getConfig().getSnkaInterval().getValue() * 1000;
	}

	public static int getSnkaWifiMs() {
		return AppGlobals.getConfig().getSnkaIntervalWiFi().getValue() * 1000;
	}

	public static int getRlkaMobileMs() {
		return AppGlobals.getConfig().getRLKAInterval().getValue() * 1000;
	}

	public static int getRlkaWifiMs() {
		return AppGlobals.getConfig().getRLKAIntervalWiFi().getValue() * 1000;
	}

	/**
	 * How long the relay waits for UDP traffic after a relay keep-alive before it falls back, in ms:
	 * two keep-alive intervals, so one lost reply does not end the UDP path.
	 */
	public static int getRlkaWindowMobileMs() {
		return getRlkaMobileMs() * 2;
	}

	public static int getRlkaWindowWifiMs() {
		return getRlkaWifiMs() * 2;
	}

	/**
	 * The network's keep-alive intervals in ms, before any local choice.
	 */
	public static int getDefaultMobileKeepAliveMs() {
		return AppGlobals.getConfig().getSnkaInterval().getServerValue() * 1000;
	}

	public static int getDefaultWifiKeepAliveMs() {
		return AppGlobals.getConfig().getSnkaIntervalWiFi().getServerValue() * 1000;
	}

	/**
	 * The supernodes last saved, one address a line, or null when none are saved.
	 */
	public static ServerAddress[] getSavedSupernodes() {
		String saved = AppStorage.getInstance().getOptionalString(SUPERNODES_KEY);
		if (saved == null || saved.isEmpty()) {
			return null;
		}
		List<ServerAddress> list = new ArrayList<>();
		for (String line : saved.split("\n")) {
			ServerAddress address = new ServerAddress(line);
			if (address.isValid()) {
				list.add(address);
			}
		}
		return list.isEmpty() ? null : list.toArray(new ServerAddress[0]);
	}

	/**
	 * Saves the supernodes; null or an empty list removes the saved ones.
	 */
	public static void saveSupernodes(List<ServerAddress> value) {
		KeyValueStore store = AppStorage.getInstance();
		if (value == null || value.isEmpty()) {
			store.remove(SUPERNODES_KEY);
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (ServerAddress address : value) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(address.format(false));
		}
		store.putStringIfAbsent(SUPERNODES_KEY, sb.toString());
	}
	
	public static String getHostUrl() {
		return hostUrl;
	}
	
	public static String getCheckUrl() {
		// The millisecond timestamp makes each check URL differ.
		return "http://a.service.example/check?" + System.currentTimeMillis();
	}
	
	public static String getHostName() {
		return hostName;
	}
	
	public static ServerAddress[] getServers() {
		return servers;
	}
	
	public static int getReadTimeout() {
		return readTimeout;
	}

	public static int getPingTimeout() {
		return pingTimeout;
	}

	public static int getReadTimeoutExtended() {
		// Extended values add 30 s to the stored value, so they can reach 630000 ms, above the
		// setter cap.
		return readTimeout + 30000;
	}

	public static int getPingTimeoutExtended() {
		return pingTimeout + 30000;
	}
	
	public static int getConnectTimeout() {
		return connectTimeout;
	}
	
	public static int getSendTimeout() {
		return sendTimeout;
	}
	
	public static int getConnectTimeoutExtended() {
		return connectTimeout + 30000;
	}
	
	public static int getSendTimeoutExtended() {
		return sendTimeout + 30000;
	}

	public static void setHostUrl(String value) {
		hostUrl = value;
	}
	
	public static void setHostName(String value) {
		hostName = value;
	}
	
	public static void setServers(List<ServerAddress> value) {
		// A null or empty list stores null, never an empty array.
		if ((value == null) || (value.isEmpty())) {
			servers = null;
		}
		else {
			ServerAddress[] a = new ServerAddress[0];
			servers = value.toArray(a);
		}
	}
	
	// Timeouts are kept between 30 seconds and 10 minutes
	public static void setReadTimeout(int value) {
		// For example, 5000 becomes 30000 and 900000 becomes 600000.
		readTimeout = Math.min(Math.max(value, 30000), 600000);
	}

	public static void setPingTimeout(int value) {
		pingTimeout = Math.min(Math.max(value, 30000), 600000);
	}

	public static void setConnectTimeout(int value) {
		connectTimeout = Math.min(Math.max(value, 30000), 600000);
	}

	public static void setSendTimeout(int value) {
		sendTimeout = Math.min(Math.max(value, 30000), 600000);
	}

}
