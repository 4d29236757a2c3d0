/*
 * Pairs a finished ContactMessage with its packet loss as a percentage.
 */
package chat.messages

data class VoiceInEnd(
    val message: ContactMessage,
    val packetLossPercent: Int
)
