/*
 * Supplies a "team" event property holding the plan code that AccountPlanResolver gives for the
 * account.
 */
package analytics

import accounts.Account2
import app.analytics.core.EventPropertiesProvider
import app.di2.InstanceProvider
import app.ui.AccountRepositoryImpl
import com.seldezo.client.core.login.LoginResponse
import team.AccountPlanResolver

class TeamProvider(private val account: Account2, private val loginResponse: LoginResponse?): EventPropertiesProvider {
    override val properties: Map<String, String?>
        get() {
            // A new resolver is built on every read; a null loginResponse counts as not a team
            // account, and a null plan maps "team" to null.
            val resolver = AccountPlanResolver(InstanceProvider(loginResponse?.isTeamAccount() == true), AccountRepositoryImpl())
            return mapOf("team" to resolver.planFor(account)?.code)
        }
}
