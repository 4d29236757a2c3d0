package app.gallafen

import chat.messages.ContactMessage
import settings.SettingsCatalog
import com.seldezo.client.core.ConfigProvider
import com.seldezo.core.ActionSink
import com.seldezo.core.AlertMode
import com.seldezo.core.AlertResolver
import com.seldezo.core.AlertSettings

class ConvoNotifPolicy(
    private val config: SettingsCatalog,
    private val tracker: ConvoTracker
) : AlertResolver<ContactMessage> {

    private val priority = 5

    override fun getAlertSettings(item: ContactMessage): AlertSettings? {
        return super.getAlertSettings(item)
    }

    override fun getAlertMode(item: ContactMessage): AlertMode {
        // acceptMessage runs only while alerts are enabled, because of short-circuit evaluation.
        // Custom(null) means the item gets no alert settings.
        if (!(this.config as ConfigProvider).getEnableNewConversationNotifications().value || !this.tracker.acceptMessage(item)) {
            return AlertMode.Custom(null)
        }

        val alertType = ActionSink.AlertType.resolveFromConfigValue((this.config as ConfigProvider).getNewConversationVibration().value)
        // A NONE type turns off the alert flag but leaves sound playback to its own setting.
        val useAlert = alertType != ActionSink.AlertType.NONE

        val play = (this.config as ConfigProvider).getNewConversationAlertSound()
        val sound = (this.config as ConfigProvider).getFileNewConversationAlert()

        return AlertMode.Custom(
            AlertSettings(
                play,
                useAlert,
                sound,
                alertType,
                false,
                true
            )
        )
    }

    /**
     * Constant 5, independent of the item.
     */
    override fun count(): Int = this.priority
}
