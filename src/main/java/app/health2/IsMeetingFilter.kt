/*
 * Predicate that accepts a connection state only when it is a ChannelButton.
 */
package app.health2

import app.buttons.ChannelButton
import app.buttons.ConnectionState

internal object IsMeetingFilter : (ConnectionState) -> Boolean {
    override fun invoke(state: ConnectionState): Boolean {
        return state is ChannelButton
    }
}
