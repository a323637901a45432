package analytics

import android.app.NotificationManager
import android.content.Context
import app.analytics.core.DefaultAnalyticsEvent
import app.analytics.core.PropertySink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Analytics user properties: what each sink gets, read again on each report. */
@RunWith(RobolectricTestRunner::class)
class UserPropertiesTest {

    @Test
    fun pushPermissionFollowsTheSystemAndStaysOutOfTheGeneralSink() {
        val context: Context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val provider = PushPermissionProperties(context)

        shadowOf(manager).setNotificationsEnabled(false)
        val general = PropertySink.SinkUtils.maskProperties(provider.properties, DefaultAnalyticsEvent.DEFAULT_FLAG)
        assertFalse(general.containsKey("push_permission"))
        assertEquals("not granted", PropertySink.SinkUtils.maskProperties(provider.properties, 16)["push_permission"])

        shadowOf(manager).setNotificationsEnabled(true)
        assertEquals("granted", PropertySink.SinkUtils.maskProperties(provider.properties, 16)["push_permission"])
    }

    @Test
    fun flagsAreOneOrZeroAndAbsentWhenTheFeatureIsOff() {
        assertEquals("1", AdminProperties(hasAdminAccess = true, adminEnabled = true).properties["admin"])
        assertEquals("0", AdminProperties(hasAdminAccess = true, adminEnabled = false).properties["admin"])
        val nonAdmin = AdminProperties(hasAdminAccess = false, adminEnabled = true).properties
        assertTrue(nonAdmin.containsKey("admin"))
        assertNull(nonAdmin["admin"])
        assertEquals("0", TrialNetworkProvider(trialNetwork = false, trialEnabled = true).properties["trial_network"])
        assertNull(TrialNetworkProvider(trialNetwork = true, trialEnabled = false).properties["trial_network"])
    }
}
