/*
 * Declares a voice message's transmission statistics, codec, size and storage path.
 */
package chat.messages

interface VoiceMessage : Message {
    val packetLoss: Double
    val level: Double
    val codec: String
    val size: Long
    val packets: Int
    val ratio: Double
    val path: String
}
