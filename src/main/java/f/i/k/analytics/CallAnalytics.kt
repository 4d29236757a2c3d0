/*
 * Builds analytics events for dispatch calls and passes them to an optional listener, and does
 * nothing when the listener is null. createEvent adds the shared flags, the channel name and a uid
 * derived from the account and user. Each log method then adds its own timings, message count,
 * method and contact uid. All durations are differences from Clock.getBaseTime.
 */
package f.i.k.analytics

import com.seldezo.client.core.analytics.AnalyticsListener
import com.seldezo.client.core.analytics.BaseAnalyticsEvent
import app.device.Clock
import app.dispatch.DispatchCall
import app.transport.api.Connection
import java.util.Locale

class CallAnalytics(private val sink: AnalyticsListener?, private val crypto: Connection, private var user: String?, private var account: String?, private val channelName: String) {
    enum class AnalyticsMethod(val value: String) {
        HISTORY("history"),
        CHANNEL_USERS("channel_users"),
        TALK_SCREEN("talk_screen"),
        UNSUBSCRIBE("unsubscribe"),
        SIGN_OUT("sign_out"),
        EXIT("exit"),
        DRIVER_ENDED("driver_ended")
    }

    enum class AnalyticsOutcome(val value: String) {
        SUCCESS("success"),
        BUSY("busy"),
        ERROR("error")
    }

    /**
     * Every event gets flags 4 and 32 and the channel property before any caller-specific
     * properties are added.
     */
    private fun createEvent(event: String): BaseAnalyticsEvent {
        val e = BaseAnalyticsEvent(event)
        e.addFlags(4)

        e.addFlags(32)

        e.putProperty("channel", channelName)
        var uid: String? = null
        val acct = account
        val usr = user
        // Both account and user are needed; if either is null, uid is put as null.
        if (acct != null && usr != null) {
            val target = acct.lowercase(Locale.ROOT)
            val sender = usr.lowercase(Locale.ROOT)
            // Both parts are lowercased with Locale.ROOT before they are joined, so differences in
            // case give the same uid.
            uid = crypto.toText(crypto.decrypt("$target:$sender".encodeToByteArray()))
        }

        e.putProperty("uid", uid)
        return e
    }

    fun logCallEnded(call: DispatchCall, reason: CallAnalytics.AnalyticsMethod?) {
        val currentTime = Clock.getBaseTime()
        // For example, a base time of 5000 and a takenTime of 3000 give a time_active of 2000, in
        // the units of Clock.getBaseTime.
        val timeActive = currentTime - call.takenTime
        val timeClose = currentTime - call.lastMessageTime
        val event = createEvent("call_ended")
        event.putProperty("time_active", timeActive)
        event.putProperty("time_close", timeClose)
        event.putProperty("messages", call.messageCount)
        // An explicit reason overrides the end reason stored on the call.
        event.putProperty("method", reason?.value ?: call.endReason)
        event.putProperty("contact_uid", lowerCaseUid(call.user))
        sink?.logEvent(event)
    }

    fun logCallCreated(method: CallAnalytics.AnalyticsMethod, outcome: CallAnalytics.AnalyticsOutcome, toUserId: String?) {
        val event = createEvent("call_created")
        event.putProperty("method", method.value)
        event.putProperty("outcome", outcome.value)
        event.putProperty("contact_uid", lowerCaseUid(toUserId))
        sink?.logEvent(event)
    }

    fun logCallTaken(call: DispatchCall) {
        // Pending time is measured from the call's last message, not from when the call was taken.
        val timePending = Clock.getBaseTime() - call.lastMessageTime
        val event = createEvent("call_taken")
        event.putProperty("is_accepted", 1)
        event.putProperty("method", CallAnalytics.AnalyticsMethod.TALK_SCREEN.value)
        event.putProperty("time_pending", timePending)
        event.putProperty("contact_uid", lowerCaseUid(call.user))
        sink?.logEvent(event)
    }

    private fun lowerCaseUid(uid: String?): String? {
        // Each character is uppercased and then lowercased, so "AbC" becomes "abc"; a null uid
        // stays null.
        return uid?.map { char ->
            char.uppercaseChar().lowercaseChar()
        }?.joinToString("")
    }
}
