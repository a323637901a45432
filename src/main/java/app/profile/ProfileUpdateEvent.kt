/*
 * Event built with code 164 carrying contact, stored profile and result.
 */
package app.profile

import app.avatar.StoredItem
import app.channel.ChatEntry
import app.profile2.Peer
import events.Event

class ProfileUpdateEvent(
    val contact: ChatEntry,
    val profile: StoredItem?,
    val result: Peer?
) : Event(164)
