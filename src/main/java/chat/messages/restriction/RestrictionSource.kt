/*
 * Holds the current restriction status and handles or rejects named JSON commands.
 */
package chat.messages.restriction

import org.json.JSONObject

interface RestrictionSource {
    var status: OutgoingMessageRestrictionStatus
    fun handleCommand(command: String, json: JSONObject): Boolean
    fun rejectCommand(command: String, reason: String): Boolean
}
