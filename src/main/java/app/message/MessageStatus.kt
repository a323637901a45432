/*
 * Pairs a ChatMessage with an integer state and a progress value.
 */
package app.message

interface MessageStatus {

    fun getMessage(): ChatMessage
    fun getState(): Int
    fun getProgress(): Int
}
