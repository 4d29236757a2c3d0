/*
 * Records the contact a transmission ended for, its duration and reason.
 */
package chat.messages

import contact.Contact

data class VoiceOutEnd(
    val contact: Contact,
    val duration: Long,
    val reason: EndReason
)
