/*
 * Builds a styled title for a history entry from the labels passed in at construction. The title
 * starts with the sender's label and a " > " separator. An event text and the recipient label
 * follow, joined by ", " when both are present. The event text depends on the item's class:
 * AbstractItem and ImageMessage map their subchannel, and ContactItem maps its roundIndex. The
 * separators use the secondary contact style, so they stand apart from the names. The title is
 * built again on every call.
 */
package app.roster

import android.text.SpannableStringBuilder
import android.text.Spanned
import app.history.AbstractItem
import app.history.ContactItem
import app.history.ImageMessage
import app.history.MessageItem
import app.text2.Strings
import com.seldezo.core.Labeled
import com.seldezo.platform.ImageUtils
import com.seldezo.ui.ContactNames as ContactListItemHelper

/**
 * Object that represents the title of a history entry.
 */
class HistoryItemName(
    historyItem: MessageItem,
    senderName: Labeled,
    recipientName: Labeled,
    languageManager: Strings
) : Labeled {
    private val languageManager: Strings
    private val senderName: Labeled
    private val recipientName: Labeled
    private val historyItem: MessageItem

    override fun getDisplayName(): CharSequence {
        val builder = SpannableStringBuilder(senderName.getDisplayName() ?: "")

        val historyItem = historyItem

        // extract special text for information elements
        val event = if (historyItem is AbstractItem || historyItem is ImageMessage) {
            val what = historyItem.subchannel
            // Only the exact subchannels "admin" and "mute" give text; any other value, null
            // included, gives no event.
            when {
                "admin".equals(what) -> languageManager.getString("details_all_admins")
                "mute".equals(what) -> languageManager.getString("details_all_untrusted")
                else -> null
            }
        } else if (historyItem is ContactItem) {
            // roundIndex 1 to 3 picks an alert text, for example 2 gives history_alert_online; any
            // other value gives none.
            when (historyItem.roundIndex) {
                1 -> languageManager.getString("history_alert_connected")
                2 -> languageManager.getString("history_alert_online")
                3 -> languageManager.getString("history_alert_all")
                else -> null
            }
        } else {
            null
        }

        // hide the recipient name when the item's user has the same name as the item's text
        val fileName =
            if (historyItem.getFile()?.isSameName(historyItem.username) == true) null
            else recipientName.getDisplayName()

        // separators are formatted with secondary text color
        val mark: Int = builder.length
        builder.append(" > ")
        // With INCLUSIVE_EXCLUSIVE, text appended after the separator does not take its style.
        builder.setSpan(
            ContactListItemHelper.getContactSecondaryStyle(),
            mark,
            builder.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        if (!event.isNullOrEmpty()) builder.append(event)
        if (!fileName.isNullOrEmpty()) {
            // The comma goes in only when an event comes before the name. For example, sender
            // "Ann", event "Online" and name "Bob" give "Ann > Online, Bob".
            if (!ImageUtils.isEmpty(event)) {
                val mark: Int = builder.length
                builder.append(", ")
                builder.setSpan(
                    ContactListItemHelper.getContactSecondaryStyle(),
                    mark,
                    builder.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            builder.append(fileName)
        }

        // With neither an event nor a name, the title ends with the bare separator.
        return builder
    }

    init {
        this.senderName = senderName
        this.recipientName = recipientName
        this.languageManager = languageManager
        this.historyItem = historyItem
    }
}
