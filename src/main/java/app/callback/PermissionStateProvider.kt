/*
 * Builds a PermissionEvent on every read from the permission state, two settings, the overlay
 * permission and the notification status, then publishes it on the inherited subject. Only missing
 * bits 1, 2 and 4 mark the event enabled; the others are reported without it.
 */
package app.callback

import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import app.health.monitor.HealthAspect
import app.health.monitor.ValueStateSource
import settings.SettingEntry
import com.seldezo.core.AppState
import com.seldezo.core.PermissionCallback

class PermissionStateProvider(private val permissions: PermissionCallback,
	private val notifications: NotificationManagerCompat,
	private val locationTracking: SettingEntry<Boolean>,
	private val imageMessaging: SettingEntry<Boolean>) : ValueStateSource(PermissionEvent(false, 0L)) {

	/**
	 * Both getters recompute, so every read queries the system again and pushes a fresh event onto
	 * the subject.
	 */
	override val stateAspect: HealthAspect
		get() = reportAspect

	// collects a bit per missing permission; only some of them mark the event as enabled
	override val reportAspect: PermissionEvent get() {
		val state = permissions.getPermissionState(1023)
		var missing: Long = 0
		var enabled = false
		if (state and 2 == 2) {
			missing = missing or 1L
			enabled = true
		}
		if (locationTracking.value && state and 0x100 == 0x100) {
			missing = missing or 2L
			enabled = true
		}
		if (state and 4 == 4) {
			missing = missing or 4L
			enabled = true
		}
		// Gated by the imageMessaging setting, like location above, but this bit never sets
		// enabled.
		if (imageMessaging.value && state and 1 == 1) {
			missing = missing or 8L
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(AppState.appContext)) {
			missing = missing or 0x10L
		}
		if (state and 8 == 8) {
			missing = missing or 0x20L
		}
		if(!notifications.areNotificationsEnabled()) {
			missing = missing or 0x40L
		}
		// Example: state 6 with notifications off and overlay permission granted gives missing
		// 1|4|0x40 = 0x45 with enabled true.
		val ret = PermissionEvent(enabled, missing)
		subject.onNext(ret)
		return ret
	}
}
