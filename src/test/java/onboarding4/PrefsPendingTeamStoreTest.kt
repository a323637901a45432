package onboarding4

import app.core.ServerClock
import app.ui.KeyValueStore
import com.seldezo.onboarding.api.OnboardingPendingTeamInfo
import onboarding.TeamInformation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/** Team sign-up: a pending team outlives a restart for 24 hours, then it is dropped. */
@RunWith(RobolectricTestRunner::class)
class PrefsPendingTeamStoreTest {

    /** Preferences held in memory, as the app's store keeps them on disk. */
    private class MemoryStore : KeyValueStore {
        val values = HashMap<String, Any>()
        override fun hasKey(key: String) = values.containsKey(key)
        override fun getLong(key: String) = values[key] as? Long ?: 0L
        override fun putString(key: String, value: String): Boolean { values[key] = value; return true }
        override fun hasFlag(key: String) = values[key] == true
        override fun getString2(key: String) = values[key] as? String
        override fun isEnabled(key: String) = values[key] == true
        override fun getStringArray(key: String): Array<String>? = null
        override fun putStringIfAbsent(key: String, value: String): Boolean {
            if (values.containsKey(key)) return false
            values[key] = value
            return true
        }
        override fun getInt2(key: String, defaultValue: Int) = values[key] as? Int ?: defaultValue
        override fun getSecret(key: String) = values[key] as? String
        override fun putInt(key: String, value: Int): Boolean { values[key] = value; return true }
        override fun getBytes(key: String): ByteArray? = null
        override fun putBytesArray(key: String, value: Array<ByteArray>) = false
        override fun putBytes(key: String, value: ByteArray) = false
        override fun remove(key: String) { values.remove(key) }
        override fun delete(name: String) = false
    }

    private val info = TeamInformation("Ann Lee", "ann@example.com", "Acme Team")

    @Test
    fun savedTeamIsFoundAfterRestartWithItsSession() {
        val prefs = MemoryStore()
        PrefsPendingTeamStore(prefs).saveTeam(info, OnboardingPendingTeamInfo("acme", "s-1"))

        val loaded = PrefsPendingTeamStore(prefs).loadTeam()
        assertEquals(info, loaded?.toTeamInformation())
        assertEquals(OnboardingPendingTeamInfo("acme", "s-1"), loaded?.toPendingTeamInfo())
    }

    @Test
    fun teamOlderThanADayIsClearedAndIncompleteOneIsSkipped() {
        val prefs = MemoryStore()
        PrefsPendingTeamStore(prefs).saveTeam(info, OnboardingPendingTeamInfo("acme", "s-1"))
        val now = ServerClock.getDeviceTime()

        prefs.values["stored_team_timestamp"] = (now - TimeUnit.HOURS.toMillis(23)).toString()
        assertEquals("acme", PrefsPendingTeamStore(prefs).loadTeam()?.network)

        prefs.values["stored_team_timestamp"] = (now - TimeUnit.HOURS.toMillis(26)).toString()
        val store = PrefsPendingTeamStore(prefs)
        assertNull(store.loadTeam())
        assertTrue(prefs.values.isEmpty())
        assertNull(store.getCachedTeam())

        store.saveTeam(info, OnboardingPendingTeamInfo("acme", "s-2"))
        prefs.remove("stored_team_session")
        assertNull(PrefsPendingTeamStore(prefs).loadTeam())
        assertFalse(prefs.values.isEmpty())
    }
}
