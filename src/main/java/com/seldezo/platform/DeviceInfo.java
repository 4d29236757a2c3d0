/*
 * Static helpers that query Android system services, package features, secure settings and build
 * fields to describe the device; most catch failures and return a fallback such as false, 0, "",
 * null or "en". Three lookups are cached in static fields on first use: the telephony feature flag
 * and the reflected TelecomManager and NotificationManager methods. describeAudioFormats passes
 * each AudioConfig to probeAudioRecord, which opens a real AudioRecord and turns the outcome into
 * a report line. Device-family checks read the manufacturer and model strings, and dumpConfig
 * renders a ConfigStore as name=value lines.
 */
package com.seldezo.platform;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.device.EmulatorDetector;
import app.core.audio.AudioRouter;
import app.session.StringUtils;
import settings.SettingValue;
import settings.SettingsSnapshot;
import settings.SettingsStorage;
import settings.ValueSource;
import app.text.TextBuilders;

import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ConfigStore;
import com.seldezo.client.core.LogKt;
import com.seldezo.core.AudioUtils;
import com.seldezo.ui.ListViews;
import com.seldezo.ui.SeldezoBaseApplication;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * Helpers that report device and platform information. System calls are
 * wrapped so that failures fall back to default values.
 */
public class DeviceInfo {

	/**
	 * -1 means not yet checked; after the first hasTelephony call it holds 1 if the telephony
	 * feature is present and 0 otherwise.
	 */
	private static int telephonyState = -1;
	
	public static boolean hasTelephony() {
		if (telephonyState < 0) {
			telephonyState = ListViews.hasSystemFeature2(PackageManager.FEATURE_TELEPHONY) ? 1 : 0;
		}
		return telephonyState == 1;
	}
	
	/**
	 * Yields ten lines with no trailing newline: for each rate, from highest to lowest, one line
	 * for the mic source and then one for the default source, such as "16000 Hz mono mic <minBuf>
	 * bytes x 1 : success" or a line ending in "error (...)".
	 */
	public static String describeAudioFormats() {
		StringBuilder res = new StringBuilder();
		
		// Only the sample rate of each entry is kept; AudioConfig ignores the channel and bit
		// arguments, and every probe uses mono 16-bit PCM.
		AudioConfig[] configs = {
			new AudioConfig(44100, 1, 1),
			new AudioConfig(22050, 1, 1),
			new AudioConfig(16000, 1, 1),
			new AudioConfig(11025, 1, 1),
			new AudioConfig(8000, 1, 1),
		};
		
		for (AudioConfig c : configs) {
			if (res.length() > 0) {
				res.append("\n");
			}
			// mic
			res.append(probeAudioRecord(c, android.media.MediaRecorder.AudioSource.MIC)).append("\n");
			// default
			res.append(probeAudioRecord(c, android.media.MediaRecorder.AudioSource.DEFAULT));
		}
		
		return res.toString();
	}
	
	/**
	 * Opens a recorder with exactly the minimum buffer size for this rate and source, stops it if
	 * it initialized, and releases it whenever one was created.
	 */
	private static String probeAudioRecord(AudioConfig c, int source) {
		int fmt = AudioFormat.ENCODING_PCM_16BIT;
		int clrd = c.getChannelConfig();
		int minBuf = 0;
		try {
			// For an unsupported configuration getMinBufferSize returns a negative error code, and
			// a throw leaves 0; both lead to the "can't detect block size" branch.
			minBuf = AudioRecord.getMinBufferSize(c.getSampleRate(), clrd, fmt);			
		} catch (Throwable ignore) {
		}
		String error = null;
		AudioRecord r = null;
		if (minBuf > 0) {
			try {
				r = new AudioRecord(source, c.getSampleRate(), clrd, fmt, minBuf * 1);
				if (r.getState() == AudioRecord.STATE_INITIALIZED) {
					AudioUtils.stopRecorder(r);
				} else {
					error = "device can't initialize";
				}
			} catch (Throwable err) {
				error = TextBuilders.appendErrorDetail(err, new StringBuilder(), "; ");
			}
		} else {
			error = "can't detect block size";
		}
		
		try {
			if (r != null) {
				r.release();
			}
		} catch (Throwable ignore) {
		}
		
		// minBuf is reported even on failure, so a 0 or negative value in the line shows where the
		// probe stopped.
		return c.describe(minBuf, error, source);
	}

	/**
	 * Maps MediaRecorder source constants to the short labels used in the probe report; any other
	 * value, DEFAULT included, prints as "default".
	 */
	@SuppressLint("InlinedApi")
	private static class AudioSource {
			
		public static String getName(int val) {
			switch (val) {
			case android.media.MediaRecorder.AudioSource.MIC: return "mic";
			case android.media.MediaRecorder.AudioSource.VOICE_UPLINK: return "uplink";
			case android.media.MediaRecorder.AudioSource.VOICE_DOWNLINK: return "dnlink";
			case android.media.MediaRecorder.AudioSource.VOICE_CALL: return "call";
			case android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION: return "comm";
			default: return "default";
			}
		}
	}
	
	private static class AudioConfig {
		private int sampleRate;
		
		public AudioConfig(int sampleRate, int channels, int bits) {
			this.sampleRate = sampleRate;
		}
		
		public int getSampleRate() {
			return sampleRate;
		}
		
		public int getChannelConfig() {
			return AudioFormat.CHANNEL_IN_MONO;
		}
		
		public String describe(int minBuf, String error, int source) {
			return TextBuilders.newBuilderWith("").append(sampleRate)
					.append(" Hz ")
					.append("mono ")
					.append(AudioSource.getName(source))
					.append(" ")
					.append(minBuf)
					.append(" bytes x ")
					.append(1)
					.append(" : ")
					.append(error == null ? "success" : TextBuilders.concatTriple("error (", error, ")"))
					.toString();
		}
	}

	/**
	 * Returns battery charge level and charging status.
	 */
	public static String getBatteryStatus() {
		String res;
		try {
			// Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns
			// its last intent without subscribing to updates.
			Intent intent = SeldezoBaseApplication.getInstance()
					.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (intent != null) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				// Integer math: level 45 on scale 50 gives "90% "; a scale of 0 throws
				// ArithmeticException, which the catch turns into "exception: ...".
				String prefix = level * 100 / scale + "% ";
				switch (status) {
				case BatteryManager.BATTERY_STATUS_CHARGING:
					res = prefix + "charging";
					break;
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					res = prefix + "discharging";
					break;
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					res = prefix + "not charging";
					break;
				case BatteryManager.BATTERY_STATUS_FULL:
					res = prefix + "full";
					break;
				// Unlisted status codes, including -1 when the extra is missing, keep the raw
				// number in the text.
				default:
					res = prefix + "unknown (" + status + ")";
					break;
				}
			} else {
				res = "can't obtain info";
			}
		} catch (Throwable e) {
			res = "exception: " + e;
		}
		return res;
	}

	/**
	 * Returns the build time formatted for the current locale and time zone.
	 */
	public static String getBuildDate() {
		// Parsed as milliseconds since the epoch; if parsing fails, the raw text is returned
		// unformatted.
		String value = "1616072633754";
		
		long tm = 0;
		try {
			tm = Long.parseLong(value);
		} catch (NumberFormatException ignore) {
			return value;
		}

		Date d = new Date(tm);
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		TimeZone tz = TimeZone.getDefault();
		value = df.format(d) + " " + tz.getDisplayName(false, TimeZone.SHORT);
		return value;
	}
	
	/**
	 * Returns current call state (TelephonyManager.CALL_STATE_*) or 0 if phone
	 * isn't supported.
	 */
	@SuppressLint("WrongConstant")
	public static int getCallState() {
		// 0 equals TelephonyManager.CALL_STATE_IDLE, so a missing service or a throw reads as idle
		// and still leads to the TelecomManager check below.
		int res = 0;
		try {
			TelephonyManager tm = (TelephonyManager)SeldezoBaseApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				res = tm.getCallState();
			}
		} catch (Throwable ex) {
		}
		
		// When the telephony manager reports idle, ask TelecomManager.getCallState() through reflection.
		if ((res == TelephonyManager.CALL_STATE_IDLE) && (android.os.Build.VERSION.SDK_INT >= 21)) {
			// The service is looked up by the name "telecom" and its class through reflection,
			// with no compile-time reference to TelecomManager.
			Object tm = SeldezoBaseApplication.getInstance().getSystemService("telecom");
			if (tm != null) {
				// The reflective lookup runs only once; a failed lookup leaves callStateMethod
				// null, and later calls then skip this check.
				if (!callStateChecked) {
					try {
						Class<?> tmc = Class.forName("android.telecom.TelecomManager");
						callStateMethod = tmc.getMethod("getCallState");
						callStateMethod.setAccessible(true);
					} catch (Throwable ignore) {
					}
					callStateChecked = true;
				}
				if (callStateMethod != null) {
					try {
						Object val = callStateMethod.invoke(tm);
						if (val instanceof Integer) {
							res = (Integer)val;
						}
					} catch (Throwable ex) {
						LogKt.logError("Failed to get call state", ex);
					}					
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Cache for getCallState; the flag turns true after the first lookup attempt, whether or not
	 * the method was found.
	 */
	private static boolean callStateChecked = false;
	private static Method callStateMethod = null;
	
	/**
	 * Returns current system language (a two-lowercase-letter string).
	 */
	public static String getLanguage2() {
		String tmp = Locale.getDefault().getLanguage();
		if (tmp == null) {
			tmp = "";
		}
		// Lowercased, cut to two characters and defaulted: a language "fil" gives "fi", and an
		// empty one gives "en".
		tmp = ImageUtils.toLowerCaseNormalized(tmp);
		if (tmp.length() > 2) {
			tmp = tmp.substring(0, 2);
		}
		if (tmp.length() > 0) {
			return tmp;
		} else {
			return "en";
		}
	}

	/**
	 * Returns current system locale that we send to the server.
	 */
	public static String getLocale() {
		String tmp = Locale.getDefault().getLanguage();
		if (tmp == null) {
			tmp = "";
		}
		// Language and country are each lowercased and cut to two characters. Example: language
		// "en" with country "US" gives "en-us", an empty country gives just "en", and an empty
		// language gives "en" whatever the country.
		String resLang = ImageUtils.toLowerCaseNormalized(tmp);
		if (resLang.length() > 2) {
			resLang = resLang.substring(0, 2);
		}
		
		tmp = Locale.getDefault().getCountry();
		if (tmp == null) {
			tmp = "";
		}
		String resCountry = ImageUtils.toLowerCaseNormalized(tmp);
		if (resCountry.length() > 2) {
			resCountry = resCountry.substring(0, 2);
		}
		
		if (resLang.length() > 0) {
			if (resCountry.length() > 0) {
				return TextBuilders.concatTriple(resLang, "-", resCountry);
			}
			
			return resLang;
		} else {
			return "en";
		}
	}

	/**
	 * Returns device name.
	 */
	public static String getDeviceName() {
		// On an emulator the result is "Emulator (Maker, Model)", otherwise "Maker Model", with
		// the model trimmed by getDeviceModel.
		if (EmulatorDetector.isEmulator()) {
			return TextBuilders.newBuilderWith("Emulator (")
				.append(app.device.DeviceInfo.getManufacturer())
				.append(", ")
				.append(getDeviceModel())
				.append(")")
				.toString();
		}

		return app.device.DeviceInfo.getManufacturer() + " " + getDeviceModel();
	}
	
	/**
	 * Returns device model.
	 */
	public static String getDeviceModel() {
		String tmp = android.os.Build.MODEL;
		if (tmp == null) {
			tmp = "";
		}
		return tmp.trim();
	}
	
	/**
	 * Returns true if current device's API level is at least 23 (Android M).
	 */
	public static boolean isAtLeastMarshmallow() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
	}

	/**
	 * Returns true if current device's API level is at least 29 (Android 10).
	 */
	public static boolean isAndroid10OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}

	/**
	 * Returns the package name of this application.
	 */
	public static String getPackageName2() {
		return SeldezoBaseApplication.getInstance().getPackageName();
	}
	
	/**
	 * Returns phone number associated with the device. Returns null if the
	 * device does not have one, it can't be read or the SIM is not ready.
	 */
	@SuppressLint("HardwareIds")
	public static String getPhoneNumber() {
		TelephonyManager phoneMgr = (TelephonyManager)SeldezoBaseApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		if (phoneMgr != null) {
			String phone = null;
			try {
				// A SecurityException from getLine1Number is treated as having no number.
				phone = phoneMgr.getLine1Number();
			} catch (SecurityException ignore) {
			}
			// A number is returned only when it is non-empty and the SIM reports SIM_STATE_READY;
			// exceptions other than SecurityException are not caught here.
			if ((!ImageUtils.isEmpty(phone)) && (phoneMgr.getSimState() == TelephonyManager.SIM_STATE_READY)) {
				return phone;
			}
		}
		return null;
	}

	/**
	 * Returns platform codename: BB10, NokiaX or Android.
	 */
	public static String getPlatformName() {
		if (app.device.DeviceInfo.getManufacturer().equals("RIM")) {
			return "BB10";
		}
		if (isNokia()) {
			return "NokiaX";
		}
		return "Android";
	}
	
	/**
	 * Returns string representation of the current stack trace (info below
	 * Thread.currentThread().getStackTrace()).
	 */
	public static String getStackTrace2() {
		return formatStackTrace(Thread.currentThread().getStackTrace());
	}
	
	/**
	 * Returns string representation of the specified stack trace.
	 * @param stack Stack trace.
	 */
	public static String formatStackTrace(StackTraceElement[] stack) {
		try {
			StringBuilder res = new StringBuilder();
			
			// Each frame is indented three spaces, and frames are joined by newlines with none
			// after the last; null or empty input gives "".
			if (stack != null) {
				if (stack.length > 0) {
					for (int i = 0; i < stack.length; i++) {
						res.append("   ").append(stack[i].toString());
						if (i < stack.length - 1) {
							res.append("\n");
						}
					}
				}			
			}
			
			return res.toString();
		} catch (Throwable e) {
			return "";
		}
	}

	/**
	 * Returns true if the device has a touch screen.
	 */
	public static boolean hasTouchscreen() {
		return ListViews.hasSystemFeature2(PackageManager.FEATURE_TOUCHSCREEN);
	}
	
	/**
	 * Returns true if the device is manufactured by Amazon.
	 */
	public static boolean isAmazonDevice() {
		return ImageUtils.toLowerCaseNormalized(app.device.DeviceInfo.getManufacturer()).startsWith("amazon");
	}
	
	/**
	 * Returns true if the device has BLE support.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static boolean hasBluetoothLe() {
		// The SDK check comes first, so the feature query runs only on API 18 and later.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && ListViews.hasSystemFeature2(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * Returns true if the device has Bluetooth support.
	 */
	public static boolean hasBluetooth() {
		return ListViews.hasSystemFeature2(PackageManager.FEATURE_BLUETOOTH);
	}

	/**
	 * Returns true if the device has a camera.
	 */
	@SuppressLint("UnsupportedChromeOsCameraSystemFeature")
	public static boolean hasCamera() {
		// True if any of the three features is declared: a back-facing camera (FEATURE_CAMERA),
		// any camera under its literal feature name, or a front camera.
		return
				ListViews.hasSystemFeature2(PackageManager.FEATURE_CAMERA) ||
				ListViews.hasSystemFeature2("android.hardware.camera.any") ||
				ListViews.hasSystemFeature2(PackageManager.FEATURE_CAMERA_FRONT);
	}

	/**
	 * Returns true if the device has a microphone, so it can talk.
	 */
	public static boolean isTalkSupported() {
		return ListViews.hasSystemFeature2(PackageManager.FEATURE_MICROPHONE);
	}

	/**
	 * Cache for isInterruptionFilterSet, filled on the first call on API 23 or later; if the
	 * method is not found it stays null, and the check then returns false.
	 */
	private static Method interruptionFilterMethod = null;
	private static boolean interruptionFilterChecked = false;

	/**
	 * Returns true if the device is in interruption filter (Do Not Disturb) mode
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static boolean isInterruptionFilterSet() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}

		if (!interruptionFilterChecked) {
			try {
				// Only NoSuchMethodException is caught; the flag below is set either way, so the
				// lookup is never repeated.
				interruptionFilterMethod = NotificationManager.class.getMethod("getCurrentInterruptionFilter");
			} catch (NoSuchMethodException ignore) {
			}
			interruptionFilterChecked = true;
		}

		if (interruptionFilterMethod != null) {
			try {
				Object val = interruptionFilterMethod.invoke(SeldezoBaseApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE));
				if (val instanceof Integer) {
					return ((Integer)val) != 1;  // INTERRUPTION_FILTER_ALL=1 -- i.e. not in "interruption filter" mode
				}
			} catch (Throwable ignore) {
			}
		}

		return false;
	}

	/**
	 * Returns true if either network or GPS location is enabled. Doesn't require any special permissions.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean isLocationEnabled() {
		// On API 19 and later LOCATION_MODE is read, and a missing setting throws and counts as
		// disabled; older versions count any non-empty LOCATION_PROVIDERS_ALLOWED list as enabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				int locationMode = Settings.Secure.getInt(SeldezoBaseApplication.getInstance().getContentResolver(),
						Settings.Secure.LOCATION_MODE);
				return locationMode != Settings.Secure.LOCATION_MODE_OFF;
			} catch (Throwable ignore) {
				return false;
			}
		} else {
			String locationProviders = Settings.Secure.getString(SeldezoBaseApplication.getInstance().getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return !TextUtils.isEmpty(locationProviders);
		}
	}

	/**
	 * Returns false for certain Kindle Fire models unless the audio router
	 * reports being active or playing.
	 */
	public static boolean isKindleSupported() {
		// Example: an Amazon device whose lowercased model contains "kfot" gets false when the
		// audio router is null or neither active nor playing, and true while it plays; non-Amazon
		// devices always get true.
		if (isAmazonDevice()) {
			String model = ImageUtils.toLowerCaseNormalized(getDeviceModel());
			AudioRouter bt = Analytics.getAudioRouter();
			if ((model.contains("kfsowi") || model.contains("kfot") || model.contains("kindle fire"))
					&& ((bt == null) || (!bt.isActive2() && !bt.isPlaying()))) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Returns true if the manufacturer is Nokia and the model name starts
	 * with "nokia_x".
	 */
	public static boolean isNokia() {
		String maker = app.device.DeviceInfo.getManufacturer();
		String model = getDeviceModel();
		return (StringUtils.compareIgnoreCase(maker, "nokia") == 0)
			&& (StringUtils.indexOfIgnoreCase(model, "nokia_x") == 0);
	}
	
	/**
	 * Returns true if this device is set to ring.
	 */
	public static boolean isRingerOn() {
		try {
			AudioManager mgr = (AudioManager)SeldezoBaseApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
			// Silent and vibrate modes give false; a missing audio service or any exception leads
			// to true.
			if (mgr != null && mgr.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
				return false;
			}
		} catch (Throwable ignore) {
		}

		return true;
	}

	/**
	 * Returns true if the manufacturer name contains "qualcomm" or
	 * "sonimtech".
	 */
	public static boolean isQualcommDevice() {
		String maker = ImageUtils.toLowerCaseNormalized(app.device.DeviceInfo.getManufacturer());
		return (maker.contains("qualcomm")) || (maker.contains("sonimtech"));
	}
	
	/**
	 * Returns overridden application config values.
	 */
	public static List<String> dumpConfig(ConfigStore cs) {
		ValueSource source = ValueSource.ANY;
		List<String> res = new ArrayList<String>();
		// A null store gives an empty list, not null.
		if (cs == null) {
			return res;
		}

		SettingsSnapshot snapshot = cs.getSnapshot();
		SettingsStorage storage = cs.getStorage();
		SettingValue value;
		// Each name with a non-null snapshot value is listed; the snapshot value's type picks the
		// typed storage getter and also serves as its default. Example: an Integer 5 under
		// "timeout" gives "timeout=" plus storage.getInt("timeout", 5, ANY) and a newline. Values
		// of any other type are skipped.
		for (String name : snapshot.getNames()) {
			if ((value = snapshot.getValue(name)) == null) {
				continue;
			}

			Object original = value.getValue();
			if (original instanceof Integer)
				res.add(TextBuilders.concatTwo(name, "=").append(storage.getInt(name, ((Integer)original).intValue(), source)).append("\n").toString());
			else if (original instanceof Long)
				res.add(TextBuilders.concatTwo(name, "=").append(storage.getLong(name, ((Long)original).longValue(), source)).append("\n").toString());
			else if (original instanceof Boolean)
				res.add(TextBuilders.concatTwo(name, "=").append(storage.getBoolean(name, ((Boolean)original).booleanValue(), source)).append("\n").toString());
			else if (original instanceof String)
				res.add(TextBuilders.concatTwo(name, "=").append(storage.getString(name, ((String)original), source)).append("\n").toString());
			else if (original instanceof JSONArray)
				res.add(TextBuilders.concatTwo(name, "=").append(storage.getJsonArray(name, ((JSONArray)original), source)).append("\n").toString());
		}

		return res;
	}

}
