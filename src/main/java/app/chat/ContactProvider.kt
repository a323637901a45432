/*
 * Hands out one chat entry on request; the result may be null.
 */
package app.chat

import app.channel.ChatEntry

interface ContactProvider {
    fun get(): ChatEntry?
}
