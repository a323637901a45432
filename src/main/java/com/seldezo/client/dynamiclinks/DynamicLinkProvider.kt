/*
 * Contract for building peer and invite links, with each result delivered through a
 * DynamicLinkCallback instead of returned.
 */
package com.seldezo.client.dynamiclinks

import app.avatar.StoredItem
import app.profile2.Peer

interface DynamicLinkProvider {
    fun createPeerLink(peer: Peer?, callback: DynamicLinkCallback)
    fun createInviteLink(name: String?, type: DynamicLinkTarget, callback: DynamicLinkCallback, storedItem: StoredItem?)
}
