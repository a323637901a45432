/*
 * Event with code 150 that carries one incoming message.
 */
package app.request

import app.chat.IncomingMessage
import events.Event

class MessageEvent(val messageInContext: IncomingMessage) : Event(150)
