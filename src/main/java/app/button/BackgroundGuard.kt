package app.button

import app.core2.AppState
import app.chat.ContactBase
import app.chat.SessionManager
import app.tracker.AppVisibility

/**
 * Background visibility guard for Button handling.
 *
 * @property client Target client.
 */
class BackgroundGuard(private val client: SessionManager?) {
    /**
     * Evaluate whether Button handling is allowed in the current visibility state.
     * @param button The Button being evaluated.
     * @return 2 when the Button must not be handled in the background, else 1.
     */
    fun checkBackground(button: ContactBase): Int {
        // A Button matching the outgoing source route is always allowed.
        if (button.matchesBinding(client?.messageManager?.outgoing?.sourceRoute)) return 1
        // Returns 2 only in the background for a button that has not opted in; every other case is
        // allowed.
        if (AppState.getLazyTimers().visibility == AppVisibility.Background && !button.isHandleInBackground) return 2
        return 1
    }
}
