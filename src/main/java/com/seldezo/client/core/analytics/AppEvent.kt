/*
 * Wraps an InternalEvent behind the AnalyticsEvent interface and builds the app's status, feature
 * and sign-in events. Every interface member forwards to the wrapped event, so properties, flags
 * and enabled state live only there. The nested factory and the companion each create an
 * InternalEvent, fill it with putProperty2, optionally add a category flag, and wrap it in a new
 * AppEvent.
 */
package com.seldezo.client.core.analytics

import android.os.Bundle
import com.seldezo.client.core.login.LoginResponse
import com.seldezo.core.signin.SignInContext
import com.seldezo.core.signin.SignInMethod
import com.seldezo.core.signin.SignInSource
import com.seldezo.client.core.analytics.AnalyticsEvent
import com.seldezo.client.core.analytics.MaskedValue

open class AppEvent(private val internalEvent: InternalEvent) : AnalyticsEvent {
    override fun toString(): String {
        return internalEvent.toString()
    }

    override val isEnabled: Boolean
        get() = internalEvent.isEnabled
    override val flags: Int
        get() = internalEvent.flags

    /**
     * Writes into the wrapped event and returns that inner InternalEvent rather than this wrapper,
     * so chained calls continue on the inner object.
     */
    override fun addProperty(key: String, value: Any?): AnalyticsEvent {
        internalEvent.putProperty2(key, value)
        return internalEvent
    }

    override fun toBundle(namespace: Int): Bundle {
        return internalEvent.toBundle(namespace)
    }

    override fun describe(namespace: Int): String {
        return internalEvent.describe(namespace)
    }

    override fun toMap(namespace: Int): Map<String, Any> {
        return internalEvent.toMap(namespace)
    }

    override val properties: Map<String, Any>
        get() = internalEvent.properties

    override fun getName(namespace: Int): String {
        return internalEvent.getName(namespace)
    }

    enum class TransformerFeature(val value: String) {
        CONSOLE("co"),
        PRIVATE_NETWORK("pn"),
        LOCATION_TRACKING("lo"),
        EMERGENCY("em")
    }

    enum class ActivationTrigger(val value: String) {
        BUTTON("button"),
        AUTOMATIC("automatic"),
        CHARGE("charge"),
        OTHER("other")
    }

    object AppEventFactory {
        fun statusMenu(mode: Int, busyLocked: Boolean): AppEvent {
            val event = InternalEvent("status_changed")
            event.putProperty2("method", "menu")
            event.putProperty2("type", statusType(mode, busyLocked))
            return AppEvent(event)
        }

        fun statusNotification(mode: Int, busyLocked: Boolean): AppEvent {
            val event = InternalEvent("status_changed")
            event.putProperty2("method", "notification")
            event.putProperty2("type", statusType(mode, busyLocked))
            return AppEvent(event)
        }

        /**
         * A null or empty list reports "none"; otherwise the codes are joined with joinToString's
         * default ", " separator, e.g. [CONSOLE, EMERGENCY] gives "co, em".
         */
        fun transformersFeatures(features: List<TransformerFeature>?): AppEvent {
            val type = if (features == null || features.isEmpty()) {
                "none"
            } else {
                features.joinToString { it.value }
            }
            val event = InternalEvent("transformers_features")
            event.setCategory(16)
            event.putProperty2("type", type)
            return AppEvent(event)
        }

        /**
         * Mode 2 gives "solo" when busyLocked and "available" otherwise, 3 gives "busy", 0 gives
         * "offline", and any other value gives an empty string.
         */
        private fun statusType(mode: Int, busyLocked: Boolean): String {
            return when (mode) {
                2 -> if (busyLocked) "solo" else "available"
                3 -> "busy"
                0 -> "offline"
                else -> ""
            }
        }
    }

    companion object {
        @JvmStatic
        fun signIn(context: SignInContext?, response: LoginResponse?, username: String): AppEvent? {
            // Returns null when the context or its method is missing, so callers must handle the
            // absence of an event.
            val method = context?.method ?: return null
            var label = method.label
            // A link sign-in whose response reports an accepted invitation is labeled
            // "invite_coworkers" instead of the method's own label.
            if (method == SignInMethod.LINK && response?.invitationAccepted == true) {
                label = "invite_coworkers"
            }
            val event = InternalEvent(MaskedValue(mapOf(2 to "sign_in", 4 to "app_sign_in")))
            event.setCategory(4)
            event.putProperty2("method", label)
            // The username is compared case-insensitively, so "Admin" also counts, and the result
            // is sent as the string "1" or "0".
            val admin = username.equals("admin", ignoreCase = true)
            event.putProperty2("admin", (if (admin) 1 else 0).toString())
            // Role and source are added only when present, so events without them simply lack
            // those keys.
            if (context.role != null) {
                event.putProperty2("role", MaskedValue(2, context.role.name.lowercase()))
            }
            if (context.source == SignInSource.TRANSFORMERS) {
                event.putProperty2("source", MaskedValue(2, "transformers"))
            }
            return AppEvent(event)
        }
    }
}
