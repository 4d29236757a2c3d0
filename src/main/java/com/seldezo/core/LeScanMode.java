package com.seldezo.core;

import android.os.Build;

/**
 * Chooses the Bluetooth LE scanner: the BluetoothLeScanner API (API 21+) or the legacy
 * BluetoothAdapter scan. The modern API is used from Android 8 (API 26), where scan filters and
 * results work on all devices; nothing forces it on older versions.
 */
public final class LeScanMode {
	private LeScanMode() {
	}

	public static boolean isModernApiEnabled() {
		return Build.VERSION.SDK_INT >= 26;
	}

	public static boolean isModernApiForced() {
		return false;
	}
}
