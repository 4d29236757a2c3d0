package chat.messages

import alerts.alertSettingsFor
import com.seldezo.core.ActionSink
import com.seldezo.core.AlertMode
import com.seldezo.core.AlertResolver
import com.seldezo.core.AlertSettings
import settings.SettingsCatalog

class MessageAdapter(private val config : SettingsCatalog) : AlertResolver<ContactMessage> {
    override fun count(): Int = 0

    override fun getAlertSettings(item: ContactMessage): AlertSettings = alertSettingsFor(item)
    /**
     * The returned mode ignores the item. Every message gets the same custom settings with a SHORT
     * alert, and the catalog values are read again on each call.
     */
    override fun getAlertMode(item: ContactMessage): AlertMode =

        AlertMode.Custom(
            AlertSettings(
                ttsEnabled = config.imTextBeepEnabled,
                chimeEnabled = config.imChimeEnabled.value,
                chimePath = config.imChimePath,
                alertType = ActionSink.AlertType.SHORT,
                playVR = false,
                playPB = true,
            )
        )
}
