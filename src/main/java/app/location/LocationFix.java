/*
 * Snapshot of a device location with accuracy, speed, bearing, battery and signal readings, built
 * from an Android Location or as an empty placeholder. The constructor shifts the fix time using
 * Clock, and isStale and toString measure age against Clock.getBaseTime. isBetterThan prefers a
 * live fix and otherwise discounts this fix's accuracy by how far the device could have moved
 * between the two.
 */
package app.location;

import android.location.Location;

import app.device.Clock;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LocationFix {
	private int batteryLevel;
	private double signalStrength;
	private double speed;
	/**
	 * Fix time in milliseconds as adjusted by Clock in the constructor.
	 */
	private long timeMillis;
	private int options;
	private double latitude;
	private double longitude;
	private double accuracy;
	private double altitude;
	private double bearing;
	private boolean live;
	private int fixType = -1;

	private LocationFix() {
	}

	public static LocationFix createEmpty() {
		LocationFix fix = new LocationFix();
		// Accuracy -1 marks no measurement; other numbers stay zero and fixType stays -1.
		fix.accuracy = -1.0;
		return fix;
	}

	public double getAccuracy() {
		return this.accuracy;
	}

	public double getAltitude() {
		return this.altitude;
	}

	public int getBatteryLevel() {
		return this.batteryLevel;
	}

	public int getFixType() {
		return this.fixType;
	}

	public double getBearing() {
		return this.bearing;
	}

	public double getLatitude() {
		return this.latitude;
	}

	public boolean isLive() {
		return this.live;
	}

	public double getLongitude() {
		return this.longitude;
	}

	public int getOptions() {
		return this.options;
	}

	public double getSignalStrength() {
		return this.signalStrength;
	}

	public double getSpeed() {
		return this.speed;
	}

	public long getTimeSeconds() {
		// Integer division truncates, so 1999 ms gives 1.
		return this.timeMillis / 1000;
	}

	public boolean isBetterThan(LocationFix other) {
		// A live fix beats a non-live one; a null other throws NullPointerException.
		if (live && !other.live) {
			return true;
		} else {
			double fastestSpeed = Math.max(speed, other.speed);
			if (fastestSpeed < 0.0) {
				fastestSpeed = 0.0;
			}

			// Example: this accuracy 50 m, other 30 m, fastest speed 2 m/s, this fix 20 s newer,
			// so 50 - 40 = 10 < 30 and this one wins; a negative speed counts as 0.
			double minDistanceMeters = fastestSpeed * (double) (this.timeMillis - other.timeMillis) / 1000.0;
			return this.accuracy - minDistanceMeters < other.accuracy;
		}
	}

	public boolean isStale() {
		// Stale once more than 300000 ms, five minutes, older than Clock.getBaseTime().
		return timeMillis + 300000L < Clock.getBaseTime();
	}

	public void setBatteryLevel(int level) {
		this.batteryLevel = level;
	}

	public void setLive(boolean live) {
		// Encodes the flag in fixType, 2 for true and 1 for false.
		this.fixType = live ? 2 : 1;
	}

	public void setOptions(int options) {
		this.options = options;
	}

	public void setSignalStrength(double strength) {
		this.signalStrength = strength;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(live ? "live " : "last known ");
		sb.append(String.format(Locale.US, "%.6f", latitude)).append(" ");
		sb.append(String.format(Locale.US, "%.6f", longitude)).append("), accuracy ");
		// Accuracy, speed and signal are truncated to whole numbers for display.
		sb.append((long) this.accuracy).append(" meters, ");
		// Age in whole seconds relative to Clock.getBaseTime().
		sb.append((Clock.getBaseTime() - this.timeMillis) / 1000L).append(" s old, ");
		sb.append((long) this.speed).append(" m/s, battery ");
		sb.append(this.batteryLevel).append("%, signal ");
		sb.append((long) this.signalStrength).append(" dBm, options ");
		sb.append(this.options).append(", time ").append(this.timeMillis);
		return sb.toString();
	}

	public LocationFix(Location location, boolean live) {
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
		this.accuracy = location.getAccuracy();
		this.altitude = location.getAltitude();
		this.speed = (double) location.getSpeed();
		this.bearing = (double) location.getBearing();
		long originalTime = location.getTime();
		long timeDiff = Math.abs(originalTime - System.currentTimeMillis());
		int v = Clock.NONE;
		// A fix about one hour off during daylight saving time is treated as current
		if (TimeZone.getDefault().inDaylightTime(new Date()) && timeDiff > 3540000L && timeDiff < 3660000L) {
			this.timeMillis = Clock.getBaseTime();
		} else {
			// Otherwise Clock.getTimeOffset() is subtracted from the location time.
			this.timeMillis = originalTime - Clock.getTimeOffset();
		}

		this.live = live;
	}
}
