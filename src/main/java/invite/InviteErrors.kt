package invite

import app.invite.InviteFormState
import com.seldezo.plugininvite.InviteResponse

/**
 * The language key that tells why an invitation failed: no reply at all is the service being
 * unavailable; a refused request (4xx) is a bad address of the kind the form carried.
 */
fun InviteResponse.errorKey(payload: InviteFormState): String = when {
    code == 0 -> "invite_friends_invitation_service_error"
    code in 400..499 && payload.getErrorMessage() != null -> "invite_error_invalid_email"
    code in 400..499 && payload.getCountryCode() != null -> "invite_error_invalid_phone"
    else -> "invite_error_unknown"
}

fun InviteResponse.errorMessageKey(payload: InviteFormState): String = errorKey(payload)
