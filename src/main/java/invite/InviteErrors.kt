package invite

import app.invite.InviteFormState
import com.seldezo.plugininvite.InviteResponse

/**
 * The language key that tells why an invitation failed: no reply at all is the service being
 * unavailable; a request refused as malformed (400) is a bad address of the kind the form carried;
 * any other refusal (no team session, ...) is a failed invitation.
 */
fun InviteResponse.errorKey(payload: InviteFormState): String = when {
    code == 0 -> "invite_friends_invitation_service_error"
    code == 400 && payload.getErrorMessage() != null -> "invite_error_invalid_email"
    code == 400 && payload.getCountryCode() != null -> "invite_error_invalid_phone"
    else -> "invite_error_unknown"
}

fun InviteResponse.errorMessageKey(payload: InviteFormState): String = errorKey(payload)
