package com.seldezo.client.accounts;

import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.ServerConfig;

/**
 * Helpers for comparing accounts' networks.
 */
public final class AccountUtils {

	private AccountUtils() {
	}

	/**
	 * Two network URLs name the same network when their normalized names match, ignoring case;
	 * two empty URLs (the default network) match each other.
	 */
	public static boolean sameNetwork(String first, String second) {
		String a = ImageUtils.isEmpty(first) ? "" : ServerConfig.normalizeServer(first);
		String b = ImageUtils.isEmpty(second) ? "" : ServerConfig.normalizeServer(second);
		return (a == null ? "" : a).equalsIgnoreCase(b == null ? "" : b);
	}

	public static boolean isSameNetwork(String first, String second) {
		return sameNetwork(first, second);
	}
}
