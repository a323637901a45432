package app.button

import app.chat.ContactBase
import app.chat.SessionManager
import app.buttons.KeyResult

/**
 * Button handler for command buttons that trigger the message manager.
 *
 * @property client Target client.
 */
class ResetHandler(private val client: SessionManager?) {
    /**
     * Handle the command for Buttons that support it.
     * @param button Button to inspect.
     * @param keyCode Command code.
     * @return KeyResult.HANDLED when the command is consumed.
     */
    fun handleButton(button: ContactBase, keyCode: Int): KeyResult {
        if (!button.supportsCommand(keyCode)) return KeyResult.NOT_HANDLED
        // Replays the last message. A null client or message manager skips the replay, but the
        // command still counts as handled.
        client?.messageManager?.replayLast()
        return KeyResult.HANDLED
    }
}
