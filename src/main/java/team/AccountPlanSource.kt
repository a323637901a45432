package team

import accounts.Account2

/**
 * Tells which plan an account is on; analytics and invite links report the plan's code.
 */
interface AccountPlanSource {

    /** The account's plan, or null when the account has none. */
    fun planFor(account: Account2?): AccountPlan?

    /**
     * A team plan: code is the team's network name and edpName the team's host, e.g. "acme" and
     * "acme.teams.example".
     */
    data class AccountPlan(val code: String, val edpName: String)
}
