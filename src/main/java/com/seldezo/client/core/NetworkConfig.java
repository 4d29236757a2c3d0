package com.seldezo.client.core;

import com.seldezo.core.ServerAddress;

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
