package com.seldezo.ui.settings.notifications

/**
 * A sound that ships with the app: its language key and the asset path a sound setting stores.
 */
class NotificationSound(val localizationKey: String, val fileName: String)

/**
 * The standard alert sounds (the app's assets in snd/), by the value a sound setting holds.
 */
object NotificationSoundCatalog {
    val sounds: Map<String, NotificationSound> = listOf(
        "alert", "call_accepted", "call_ended", "call_received", "channel_alert", "connection_found",
        "connection_lost", "default_contact_selected", "emergency_incoming", "emergency_outgoing_end",
        "emergency_outgoing_middle", "emergency_outgoing_start", "error", "image", "incoming",
        "outgoing", "over", "pttup", "pttup_offline"
    ).associate { name -> "snd/$name.wav" to NotificationSound("alert_sound_$name", "snd/$name.wav") }
}
