package app.roster

import app.text2.Strings
import com.seldezo.core.Labeled
import com.seldezo.platform.ImageUtils
import java.text.NumberFormat

/**
 * Provides a display name for an adhoc conversation.
 */
class AdhocChannelName(
    private val adhoc: AdhocConversation?,
    private val currentUsername: String,
    private val contacts: ContactList,
    private val languageManager: Strings
) : Labeled {

    /**
     * Order: default text without a conversation, then its own name, then a trimmed participant
     * list with a "+N" count of the rest.
     */
    override fun getDisplayName(): CharSequence? {
        if (adhoc == null) {
            // No conversation object.
            return languageManager.getString("adhoc_def_name")
        }

        val adhocName = adhoc.name
        if (!ImageUtils.isEmpty(adhocName)) return adhocName

        return with(adhoc.getParticipants()) {
            var name: CharSequence = ""
            var i = 0

            if (this != null) {
                // Display a list of participants.
                val participantNames = StringBuilder() // Final string value.
                loop@ for (username in this) {
                    if (Contact.namesEqual(
                            username,
                            currentUsername
                        )
                    ) continue // Not showing myself.
                    val displayName = contacts.removeContact(username)?.displayName ?: username!!
                    // Stops at the first name that would overflow; 2 counts the ", " separator.
                    // With 25 characters and a 4-character name, 31 exceeds 30.
                    if (participantNames.length + displayName.length + 2 > MAX_NAME_LENGTH) break@loop // Too long.
                    i++
                    if (participantNames.isNotEmpty()) participantNames.append(", ")
                    participantNames.append(displayName)
                }
                name = participantNames.toString()
            }

            if (name.isEmpty()) {
                // Display a special text if no other participants.
                name = languageManager.getString("contacts_you") ?: ""
            }

            val connectedCount = adhoc.userCount
            // i counts shown names and 1 stands for the current user; 5 connected with 2 shown
            // gives " +2".
            if (i + 1 < connectedCount) {
                // Append number of hidden participants.
                name =
                    name.toString() + " +" + NumberFormat.getInstance().format(connectedCount - i - 1L)
            }

            if (ImageUtils.isEmpty(name)) {
                // Unable to get a valid display name for the adhoc.
                languageManager.getString("adhoc_def_name")
            } else name
        }
    }

    companion object {
        // Maximum length of the participant list in a display name.
        private const val MAX_NAME_LENGTH = 30
    }
}
