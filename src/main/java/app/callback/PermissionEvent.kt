package app.callback

import com.seldezo.client.core.analytics.AnalyticsEvent
import app.health.monitor.BitFlagModifier

/**
 * Health value for flag 2 that also carries a missing-permission mask. The mask goes into
 * analytics as no_permission and takes part in equality and hashing, so two events that differ
 * only in the mask are unequal.
 */
class PermissionEvent(enabled: Boolean, private val missingPermissions: Long) :BitFlagModifier(2L, enabled) {

	override fun addTo(analyticsEvent: AnalyticsEvent) {
		super.addTo(analyticsEvent)
		analyticsEvent.addProperty("no_permission", missingPermissions)
	}

	override fun equals(other: Any?): Boolean {
		return super.equals(other) && other is PermissionEvent && other.missingPermissions == missingPermissions
	}

	override fun hashCode(): Int {
		return super.hashCode() * 31 + missingPermissions.hashCode()
	}
}
