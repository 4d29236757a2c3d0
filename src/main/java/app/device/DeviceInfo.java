package app.device;

import android.os.Build;

/**
 * Facts about the device that do not need a context.
 */
public final class DeviceInfo {

	private DeviceInfo() {
	}

	/** The device maker, trimmed; "" when the build names none. */
	public static String getManufacturer() {
		String maker = Build.MANUFACTURER;
		return (maker == null) ? "" : maker.trim();
	}
}
