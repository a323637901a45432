/*
 * Chooses alert settings for an incoming chat message from the new-conversation preferences. It
 * alerts only when those notifications are enabled and the tracker says to notify.
 */
package app.newconversations

import app.message.ChatMessage
import app.settings2.AppSettings
import app.ui.AlertSettings
import app.ui.AlertState
import app.ui.Player
import app.ui.SettingsLookup

class ConversationItemFactory(
    private val settings: AppSettings,
    private val tracker: MessageTracker
) : SettingsLookup<Any> {

    override val count = 5

    /**
     * Returns null whenever getState takes the disabled branch.
     */
    override fun findSettings(item: Any): AlertSettings? = getState(item).settings

    override fun getState(item: Any): AlertState {
        // Items that are not a ChatMessage throw ClassCastException here.
        val c = item as ChatMessage

        // The tracker is asked only when the setting is enabled, because && stops at a false
        // setting.
        return if (settings.enableNewConversationNotificationsEntry().value && tracker.shouldNotify(c)) {
            // Vibrates unless the vibration code maps to NONE; audio is not managed.
            var articulation =
                Player.Articulation.fromCode((settings.newConversationVibrationEntry().value as Number).toInt())
            AlertState.Active(AlertSettings(soundEntry = settings.newConversationAlertSoundEntry(),
                                            vibrate = articulation != Player.Articulation.NONE,
                                            soundFile = settings.fileNewConversationAlertEntry(),
                                            vibrateStyle = articulation,
                                            manageAudio = false,
                                            checkOutgoingMessage = true))
        } else {
            // The disabled case is still Active, but it carries no settings.
            AlertState.Active(null)
        }
    }
}
