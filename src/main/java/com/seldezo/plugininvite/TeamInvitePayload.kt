package com.seldezo.plugininvite

import app.invite.InviteFormState

/**
 * Request body of a team invite: the coworker invited, the invite token once the server gave one,
 * the sign-in shortcuts it allows and when it expires (device time in seconds).
 */
class TeamInvitePayload(
    val coworker: Coworker,
    val token: String?,
    val skipVerification: Boolean,
    val skipPasswordAutomation: Boolean,
    val expiresAt: Long
) : InviteFormState {

    /** Who invites (username), and the invitee's name, phone number and e-mail address. */
    class Coworker(
        val username: String,
        var fullName: String,
        var phone: String?,
        var email: String?
    )

    /** The address the invitation is shared to (ShareHelper's e-mail recipient); none for a phone invitation. */
    val url: String?
        get() = coworker.email

    /** A new invite from the form: no token yet and no shortcuts. */
    constructor(username: String, fullName: String, phone: String?, email: String?, serverTimeSeconds: Long) :
        this(Coworker(username, fullName, phone, email), null, false, false, serverTimeSeconds)

    /**
     * The InviteFormState accessors map onto the coworker as they do for SeldezoWorkInvitePayload:
     * phone number is the full name, country code the phone, error message the e-mail.
     */
    override fun getPhoneNumber(): String = coworker.fullName

    override fun setPhoneNumber(value: String) {
        coworker.fullName = value
    }

    override fun getCountryCode(): String? = coworker.phone

    override fun setCountryCode(value: String?) {
        coworker.phone = value
    }

    override fun getErrorMessage(): String? = coworker.email

    override fun setErrorMessage(value: String?) {
        coworker.email = value
    }
}
