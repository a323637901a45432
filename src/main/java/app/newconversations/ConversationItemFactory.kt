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

    override fun findSettings(o: Any): AlertSettings? = getState(o).settings

    /**
     * Throws ClassCastException when the object is not a ChatMessage.
     */
    override fun getState(o: Any): AlertState {
        val c = o as ChatMessage

        // Both branches return Active; only this one carries settings.
        return if (settings.feedback_enabled().value && tracker.shouldNotify(c)) {
            // Sound plays unless the volume code maps to NONE; vibration is always off.
            var articulation =
                Player.Articulation.fromCode((settings.ntf_vol().value as Number).toInt())
            AlertState.Active(AlertSettings(flash = settings.ntf_vis(),
                                            sound = articulation != Player.Articulation.NONE,
                                            speech = settings.ntf_msg(),
                                            speechArticulation = articulation,
                                            vibrate = false,
                                            noise = true))
        } else {
            // Feedback disabled or tracker declined, so no alert settings.
            AlertState.Active(null)
        }
    }
}
