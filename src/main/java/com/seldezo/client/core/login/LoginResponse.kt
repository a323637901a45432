package com.seldezo.client.core.login

/**
 * The server's reply to a sign-in, as the sign-in analytics read it: whether the account came
 * from a coworker invite and whether it is on a team plan.
 */
interface LoginResponse {
    fun isCoworkerInvite(): Boolean

    fun isTeamPlan(): Boolean

    fun isTeamAccount(): Boolean
}
