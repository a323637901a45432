package invite

import app.invite.InviteFormState
import com.seldezo.plugininvite.InviteResponse

/**
 * Sends an invitation from the invite screens; the reply goes to onResult.
 */
interface NotificationCallback {
    /**
     * resendUser names the user whose earlier invitation is sent again, or is null for a new one.
     */
    fun invite(payload: InviteFormState, resendUser: String?, onResult: (InviteResponse) -> Unit)
}
