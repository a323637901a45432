/*
 * Callback contract for receiving Android Message objects, one method to implement.
 */
package app.background

import android.os.Message

fun interface MessageHandler {
    fun handleMessage(msg: Message)
}
