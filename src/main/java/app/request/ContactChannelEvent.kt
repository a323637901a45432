/*
 * Event with code 155; only channelUser is public, and the emergency id is not stored.
 */
package app.request

import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import events.Event

class ContactChannelEvent(private val contact: Contact, val channelUser: ChannelUser, emergencyId: String) : Event(155)
