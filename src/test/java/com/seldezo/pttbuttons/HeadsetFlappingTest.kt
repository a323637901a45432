package com.seldezo.pttbuttons

import android.content.Intent
import android.os.Looper
import app.analytics.core.DefaultAnalyticsEvent
import app.health2.HeadsetStateMonitor
import app.ui.AppGlobals
import app.ui.ButtonRepository
import app.ui.SyncController
import io.reactivex.rxjava3.core.Observable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class HeadsetFlappingTest {
    /** An interface whose calls answer empty: no buttons, timers that never fire. */
    private inline fun <reified T> idle(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            when {
                method.returnType.isArray -> java.lang.reflect.Array.newInstance(method.returnType.componentType, 0)
                method.returnType == java.lang.Long.TYPE -> 1L
                method.returnType == java.lang.Boolean.TYPE -> false
                method.returnType == Integer.TYPE -> 0
                else -> null
            }
        } as T

    private fun plug(state: Int) {
        AppGlobals.appContext.sendStickyBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state))
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(250)
    }

    private fun unhealthy(monitor: HeadsetStateMonitor): Boolean {
        val event = DefaultAnalyticsEvent("app_health")
        monitor.getCurrent().contribute(event)
        return ((event.properties["state"] as Long) and (1L shl 6)) != 0L
    }

    /**
     * With no headset button set up, the app-health headset aspect watches the wired headset as
     * AppHealthPlugin builds it: the headset-plug broadcasts reach it, and a flapping plug sets the
     * flag.
     */
    @Test
    fun wiredHeadsetFlappingMarksHealthFlag() {
        AppGlobals.appContext = RuntimeEnvironment.getApplication()
        val monitor = HeadsetStateMonitor(idle<ButtonRepository>(), HeadsetConnectionMonitor(), Observable.never<Any>(), null, idle<SyncController>())
        plug(1)
        assertEquals(false, unhealthy(monitor))
        repeat(5) { i -> plug(i % 2) }
        assertEquals(true, unhealthy(monitor))
        monitor.stop()
    }
}
