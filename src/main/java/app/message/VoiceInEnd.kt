/*
 * Pairs a ChatMessage with a packet loss percentage as a data-class value.
 */
package app.message

data class VoiceInEnd(
    val message: ChatMessage,
    val packetLossPercent: Int
)
