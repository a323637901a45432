/*
 * Holds the five strings of a pending team and rebuilds from them the API pending-team info and
 * the creator's team information.
 */
package onboarding4

import com.seldezo.onboarding.api.OnboardingPendingTeamInfo

import onboarding.TeamInformation

data class StoredPendingTeam(
    val creator: String,
    var email: String,
    val name: String,
    val network: String,
    val session: String
) {
    fun toPendingTeamInfo(): OnboardingPendingTeamInfo {
        return OnboardingPendingTeamInfo(network, session)
    }

    fun toTeamInformation(): TeamInformation = TeamInformation(creator, email, name)
}
