/*
 * Persists one pending team record in a KeyValueStore and mirrors it in a memory field. saveTeam
 * turns the team information and API pending-team info into a StoredPendingTeam, writes its five
 * fields through storeTeam, then adds a device-time timestamp. loadTeam checks that timestamp
 * first and clears everything once more than 24 whole hours have passed. Otherwise it rebuilds the
 * record only when all five fields are non-empty, refreshing the cache. clearTeam empties the
 * cache and all six keys.
 */
package onboarding4

import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread

import app.core.ServerClock
import app.core.StringUtils
import app.ui.KeyValueStore

import com.seldezo.onboarding.api.OnboardingPendingTeamInfo

import javax.inject.Inject

import onboarding.TeamInformation

import java.util.concurrent.TimeUnit

class PrefsPendingTeamStore @Inject constructor(
    private val preferences: KeyValueStore
) : PendingTeamStore {

    /**
     * Set by storeTeam and a successful loadTeam, nulled by clearTeam; getCachedTeam returns it
     * without reading preferences.
     */
    private var cachedTeam: StoredPendingTeam? = null

    @AnyThread
    override fun getCachedTeam(): StoredPendingTeam? = cachedTeam

    @WorkerThread
    override fun storeTeam(storedPendingTeam: StoredPendingTeam) {
        cachedTeam = storedPendingTeam
        preferences.putStringIfAbsent(PREF_STORED_TEAM_SESSION, storedPendingTeam.session)
        preferences.putStringIfAbsent(PREF_STORED_TEAM_NETWORK, storedPendingTeam.network)
        preferences.putStringIfAbsent(PREF_STORED_TEAM_CREATOR, storedPendingTeam.creator)
        preferences.putStringIfAbsent(PREF_STORED_TEAM_EMAIL, storedPendingTeam.email)
        preferences.putStringIfAbsent(PREF_STORED_TEAM_NAME, storedPendingTeam.name)
    }

    @WorkerThread
    override fun clearTeam() {
        cachedTeam = null
        preferences.remove(PREF_STORED_TEAM_NETWORK)
        preferences.remove(PREF_STORED_TEAM_SESSION)
        preferences.remove(PREF_STORED_TEAM_NAME)
        preferences.remove(PREF_STORED_TEAM_EMAIL)
        preferences.remove(PREF_STORED_TEAM_CREATOR)
        preferences.remove(PREF_STORED_TEAM_TIMESTAMP)
    }

    @WorkerThread
    override fun loadTeam(): StoredPendingTeam? {
        val utils = StringUtils
        // A missing, empty or non-numeric timestamp returns null without clearing the other keys.
        val ts = utils.nullIfEmpty(preferences.getSecret(PREF_STORED_TEAM_TIMESTAMP))
            ?.toLongOrNull()
            ?: return null
        val timeFromDaysAgo = ServerClock.getDeviceTime() - ts
        // convert truncates, so an age of 24h59m counts as 24 and stays valid, while 25h
        // (90,000,000 ms) exceeds 24 and clears; a timestamp in the future gives a negative age
        // and never expires.
        if (TimeUnit.HOURS.convert(timeFromDaysAgo, TimeUnit.MILLISECONDS) > HOURS_24) {
            clearTeam()
            return null
        }
        // Any absent or empty field yields null and leaves the cache and stored keys as they are.
        val creator = utils.nullIfEmpty(preferences.getSecret(PREF_STORED_TEAM_CREATOR)) ?: return null
        val email = utils.nullIfEmpty(preferences.getSecret(PREF_STORED_TEAM_EMAIL)) ?: return null
        val name = utils.nullIfEmpty(preferences.getSecret(PREF_STORED_TEAM_NAME)) ?: return null
        val session = utils.nullIfEmpty(preferences.getSecret(PREF_STORED_TEAM_SESSION)) ?: return null
        val network = utils.nullIfEmpty(preferences.getSecret(PREF_STORED_TEAM_NETWORK)) ?: return null
        val team = StoredPendingTeam(creator, email, name, network, session).also { cachedTeam = it }
        return team
    }

    @WorkerThread
    override fun saveTeam(teamInformation: TeamInformation, pendingTeam: OnboardingPendingTeamInfo) {
        storeTeam(
            StoredPendingTeam(
                teamInformation.creatorName,
                teamInformation.creatorEmail,
                teamInformation.teamName,
                pendingTeam.teamId,
                pendingTeam.sessionId
            )
        )
        // storeTeam writes no timestamp, so a record stored without saveTeam is rejected by
        // loadTeam unless an earlier timestamp is still present.
        preferences.putStringIfAbsent(PREF_STORED_TEAM_TIMESTAMP, ServerClock.getDeviceTime().toString())
    }

    companion object {
        private const val PREF_STORED_TEAM_SESSION = "stored_team_session"
        private const val PREF_STORED_TEAM_NETWORK = "stored_team_network"
        private const val PREF_STORED_TEAM_CREATOR = "stored_team_creator"
        private const val PREF_STORED_TEAM_EMAIL = "stored_team_email"
        private const val PREF_STORED_TEAM_NAME = "stored_team_name"
        private const val PREF_STORED_TEAM_TIMESTAMP = "stored_team_timestamp"

        // A stored pending team expires after this many hours
        private const val HOURS_24 = 24L
    }
}
