/*
 * Lists the reasons a VoiceOutEnd records for ending a transmission.
 */
package chat.messages

enum class EndReason {
    USER_ENDED,
    MAX_DURATION_EXCEEDED,
    CONTACT_INTERRUPT
}
