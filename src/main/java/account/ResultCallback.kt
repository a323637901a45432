/*
 * Turns a profile update listener into an optional Boolean callback. It passes true when the
 * update succeeds and false when it fails, and does nothing when the callback is null.
 */
package account

import app.avatar.StoredItem
import app.chat.UpdateProfileRequest

class ResultCallback internal constructor(private val callback: ((Boolean) -> Unit)?) : UpdateProfileRequest.Listener {
    override fun onProfileUpdated(profile: StoredItem?) {
        callback?.invoke(true)
    }

    override fun onProfileUpdateFailed() {
        callback?.invoke(false)
    }
}
