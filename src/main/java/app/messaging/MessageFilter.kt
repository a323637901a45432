/*
 * Tests whether a message matches; contravariant T lets broader filters serve subtypes.
 */
package app.messaging

import app.message.BaseMessage

interface MessageFilter<in T : BaseMessage> {
    fun matches(message: T): Boolean
}
