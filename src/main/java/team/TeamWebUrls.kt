package team

import app.ui.AccountRepository
import com.seldezo.ui.webview.BaseUrlProvider
import team.api.HostProvider

/**
 * Hosts of the team services: host is the team API host; baseUrl is the web host of the current
 * account's team ("acme.work.example"), or the plain team web host without a team plan.
 */
class TeamWebUrls(
    private val plans: AccountPlanSource,
    private val accounts: AccountRepository
) : BaseUrlProvider, HostProvider {

    override val host: String
        get() = TeamServer.getApiHost()

    override val baseUrl: String
        get() {
            val plan = plans.planFor(accounts.getCurrentAccount()) ?: return TeamServer.getWebHost()
            return plan.code + "." + TeamServer.getWebHost()
        }
}
