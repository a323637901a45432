package team

import accounts.Account2
import app.ui.AccountRepository
import javax.inject.Provider

/**
 * Resolves the team plan of an account. teamPlan says whether the signed-in user is on a team
 * plan; it is read on each call. A null account stands for the repository's current account.
 */
class AccountPlanResolver(
    private val teamPlan: Provider<Boolean>,
    private val accounts: AccountRepository
) : AccountPlanSource {

    override fun planFor(account: Account2?): AccountPlanSource.AccountPlan? {
        val current = account ?: accounts.getCurrentAccount() ?: return null
        if (teamPlan.get() != true) return null
        // Team networks live under the team API host, e.g. "acme.teams.example" is team "acme".
        val host = current.getCustomStatus() ?: return null
        return AccountPlanSource.AccountPlan(host.removeSuffix("." + TeamServer.getApiHost()), host)
    }
}
