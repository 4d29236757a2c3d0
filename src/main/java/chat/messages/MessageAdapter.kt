/*
 * Resolves alert settings for ContactMessages from the settings catalog, giving every message the
 * same custom alert whatever its content.
 */
package chat.messages

import com.seldezo.core.ActionSink
import com.seldezo.core.AlertMode
import com.seldezo.core.AlertResolver
import com.seldezo.core.AlertSettings
import com.seldezo.client.core.ConfigProvider
import settings.SettingsCatalog

class MessageAdapter(private val config : SettingsCatalog) : AlertResolver<ContactMessage> {
    /**
     * Returns zero no matter which messages have been resolved.
     */
    override fun count(): Int = 0

    /**
     * Takes the alert from getAlertMode, so the two methods give the same settings.
     */
    override fun getAlertSettings(item: ContactMessage): AlertSettings = getAlertMode(item).alert!!
    /**
     * The item is ignored. The config must also be a ConfigProvider, or each cast throws
     * ClassCastException.
     */
    override fun getAlertMode(item: ContactMessage): AlertMode =

        AlertMode.Custom(
            AlertSettings(
                soundEntry = (config as ConfigProvider).getIncomingChatMessage(),
                vibrate = (config as ConfigProvider).getIncomingChatMessageVibrate().value,
                soundFile = (config as ConfigProvider).getFileUserTextMessage(),
                vibrateStyle = ActionSink.AlertType.SHORT,
                manageAudio = false,
                checkOutgoingMessage = true,
            )
        )
}
