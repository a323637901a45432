/*
 * Defines storage for one pending team: a cached copy readable from any thread, plus persistent
 * load, store, save and clear on worker threads.
 */
package onboarding4

import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread

import onboarding.TeamInformation

import com.seldezo.onboarding.api.OnboardingPendingTeamInfo

interface PendingTeamStore {

    @AnyThread
    fun getCachedTeam(): StoredPendingTeam?

    @WorkerThread
    fun loadTeam(): StoredPendingTeam?

    @WorkerThread
    fun storeTeam(storedPendingTeam: StoredPendingTeam)

    @WorkerThread
    fun saveTeam(teamInformation: TeamInformation, pendingTeam: OnboardingPendingTeamInfo)

    @WorkerThread
    fun clearTeam()

}
