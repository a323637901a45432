/*
 * Callbacks that receive a channel's config when that channel is added or removed.
 */
package app.chat

import app.settings2.ConfigAccess

interface ChannelEventListener {
    fun onChannelAdded(config: ConfigAccess)
    fun onChannelRemoved(config: ConfigAccess)
}
