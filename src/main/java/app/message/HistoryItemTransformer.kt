/*
 * Implements SettingsLookup for voice messages by giving each message the same active alert built
 * from the app settings; the item passed in is never read.
 */
package app.message

import app.settings2.AppSettings
import app.ui.AlertSettings
import app.ui.AlertState
import app.ui.Player
import app.ui.SettingsLookup

class HistoryItemTransformer(
    private val config: AppSettings
) : SettingsLookup<ChatMessage> {

    override val count: Int
        get() = 0

    override fun getState(item: ChatMessage): AlertState {
        return AlertState.Active(
            AlertSettings(
                config.incomingChatMessageEntry(),
                config.incomingChatMessageVibrateEntry().value,
                config.fileChannelTextMessageEntry(),
                Player.Articulation.SHORT,
                manageAudio = false,
                checkOutgoingMessage = true
            )
        )
    }

    override fun findSettings(item: ChatMessage): AlertSettings? {
        // Builds a new AlertState on each call and returns only its settings.
        return getState(item).settings
    }
}
