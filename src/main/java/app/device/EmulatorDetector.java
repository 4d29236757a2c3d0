package app.device;

import android.os.Build;

/**
 * Tells whether the app runs on an emulator, from the build's fingerprint, model, maker and product.
 */
public final class EmulatorDetector {

	private EmulatorDetector() {
	}

	public static boolean isEmulator() {
		String fingerprint = String.valueOf(Build.FINGERPRINT);
		String model = String.valueOf(Build.MODEL);
		String product = String.valueOf(Build.PRODUCT);
		return fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
				|| model.contains("google_sdk") || model.contains("Emulator")
				|| model.contains("Android SDK built for")
				|| String.valueOf(Build.MANUFACTURER).contains("Genymotion")
				|| (String.valueOf(Build.BRAND).startsWith("generic") && String.valueOf(Build.DEVICE).startsWith("generic"))
				|| product.equals("google_sdk") || product.startsWith("sdk") || product.contains("emulator");
	}
}
