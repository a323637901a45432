/*
 * Forwards analytics events and user properties to Firebase Analytics, buffering them until the
 * first flush starts the sink. Before that, logEvent stores events and onResult merges property
 * maps under the lock. flush runs startLocked once: if enabled, it gets the FirebaseAnalytics
 * instance, records the Play services version and clears the user id, then replays buffered
 * properties and then buffered events. Each event's parameters become a Bundle by runtime type,
 * with top-level strings cut to 100 characters. When enabled is false, analytics stays null, so
 * every Firebase call is skipped and only the log lines are written.
 */
package app.analytics2

import accounts.Account2
import analytics.ResultListener
import android.content.Context
import android.os.Bundle
import app.analytics.core.AnalyticsEvent
import app.analytics.core.PropertySink
import app.core.StringUtils
import app.signin.SignInMethod
import app.ui.AccountSettings
import app.ui.Logger
import com.google.firebase.analytics.FirebaseAnalytics
import com.seldezo.ui.SeldezoBaseApplication
import team.AccountPlanSource

class FirebaseAnalyticsSink(
    private val context: Context,
    private val logger: Logger?,
    private val enabled: Boolean
) : PropertySink, ResultListener {
    /**
     * Set to true once by flush and never reset; onResult and logEvent read it under the lock to
     * choose between buffering and sending at once.
     */
    private var started = false
    /**
     * Stays null until startLocked runs with enabled true; every use goes through ?. so a disabled
     * sink only logs.
     */
    private var analytics: FirebaseAnalytics? = null
    /**
     * Both buffers are filled only while started is false, then drained and cleared by
     * startLocked; in the properties map a later value for the same key replaces the earlier one.
     */
    private val pendingEvents = ArrayList<AnalyticsEvent>()
    private val pendingProperties = HashMap<String, Any?>()
    /**
     * Guards started and both pending buffers.
     */
    private val lock = Object()

    /**
     * Masks with the caller's flags, while this sink masks its own output with flag 2.
     */
    override fun getMaskedProperties(
        properties: Map<String, Any?>, flags: Int
    ): Map<String, String> {
        return PropertySink.SinkUtils.maskProperties(properties, flags)
    }

    /**
     * These PropertySink callbacks do nothing, so user data reaches Firebase only through onResult
     * and logEvent.
     */
    override fun setProperty(name: String, value: String?) { }

    override fun identify(account: Account2, customization: AccountSettings) { }

    override fun onLogin(
        source: String, isReconnecting: Boolean, server: String?, appVersion: String?
    ) { }

    override fun onLogout() { }

    override fun onRefresh() { }

    override fun onInvite(
        from: String?, inviteType: String, sent: Boolean, plan: AccountPlanSource.AccountPlan?
    ) { }

    override fun onTimeSpent(switched: Long, other: Long) { }

    override fun onAccountUpdate(name: String?, url: String?, verified: Boolean) { }

    override fun onAvatarChange(url: String?, verified: Boolean) { }

    override fun onSignInMethod(signInMethod: SignInMethod) { }

    /**
     * Before start, the map is stored unmasked and masked later in startLocked; after start it is
     * masked with flag 2 and applied at once, outside the lock.
     */
    override fun onResult(maskedProperties: Map<String, Any?>) {
        synchronized (lock) {
            if (!started) {
                pendingProperties.putAll(maskedProperties)
                return
            }
        }
        val masked = PropertySink.SinkUtils.maskProperties(maskedProperties, 2)
        applyUserProperties(masked)
    }

    /**
     * The key "user_id" goes to setUserId and every other key to setUserProperty; for example
     * {"user_id":"42","plan":"pro"} gives setUserId("42") and setUserProperty("plan","pro").
     */
    private fun applyUserProperties(values: Map<String, String>) {
        for ((key, value) in values.entries) {
            if (key.equals("user_id")) {
                analytics?.setUserId(value)
                logger?.let { it.warn("(FIREBASE) Set user id: $value") }
            } else {
                analytics?.setUserProperty(key, value)
                logger?.warn("(FIREBASE) Set user property: $key=$value")
            }
        }
    }


    /**
     * A buffered event is read with getName(2) and getPropertiesForFlags(2) only when it is
     * replayed, not when it is logged.
     */
    override fun logEvent(event: AnalyticsEvent) {
        synchronized (lock) {
            if (!started) {
                pendingEvents.add(event)
                return
            }
        }
        sendEvent(event.getName(2), event.getPropertiesForFlags(2))
    }

    /**
     * Null parameters drop the whole event. Each value is stored under its Bundle type; values of
     * other types, such as lists or null, are left out without notice.
     */
    private fun sendEvent(event: String?, parameters: Map<String, Any?>?) {
        if (parameters == null) {
            return
        }
        val bundle = Bundle()
        for ((key, value1) in parameters.entries) {
            val value = value1
            if (value is Bundle) {
                bundle.putBundle(key, value)
                continue
            }
            if (value is Boolean) {
                bundle.putBoolean(key, value)
                continue
            }
            if (value is Byte) {
                bundle.putByte(key, value)
                continue
            }
            if (value is Char) {
                bundle.putChar(key, value)
                continue
            }
            if (value is Short) {
                bundle.putShort(key, value)
                continue
            }
            if (value is Int) {
                bundle.putInt(key, value)
                continue
            }
            if (value is Long) {
                bundle.putLong(key, value)
                continue
            }
            if (value is Float) {
                bundle.putFloat(key, value)
                continue
            }
            if (value is Double) {
                bundle.putDouble(key, value)
                continue
            }
            if (value is String) {
                bundle.putString(key, value)
                continue
            }
            // Object arrays become string arrays, with null elements written as ""; for example
            // [1, null, "x"] becomes ["1", "", "x"].
            if (value is Array<*>) {
                val strings = arrayOfNulls<String>(value.size)
                for (i in strings.indices) {
                    strings[i] = value[i]?.toString() ?: ""
                }
                bundle.putStringArray(key, strings)
                continue
            }
            if (value is BooleanArray) {
                bundle.putBooleanArray(key, value)
                continue
            }
            if (value is ByteArray) {
                bundle.putByteArray(key, value)
                continue
            }
            if (value is CharArray) {
                bundle.putCharArray(key, value)
                continue
            }
            if (value is ShortArray) {
                bundle.putShortArray(key, value)
                continue
            }
            if (value is IntArray) {
                bundle.putIntArray(key, value)
                continue
            }
            if (value is LongArray) {
                bundle.putLongArray(key, value)
                continue
            }
            if (value is FloatArray) {
                bundle.putFloatArray(key, value)
                continue
            }
            if (value is DoubleArray) {
                bundle.putDoubleArray(key, value)
            }
        }
        // Second pass over the finished bundle: a top-level string of 150 characters is replaced
        // by its first 100. Strings inside nested bundles or arrays keep their length, and only
        // existing keys are overwritten.
        for (key in bundle.keySet()) {
            val value = bundle[key]
            if (value == null || value !is String) {
                continue
            }
            if (value.length > 100) {
                bundle.putString(key, value.substring(0, 100))
            }
        }
        // The event name must be non-null here, because event!! throws otherwise. The log line
        // prints the original parameters, so it shows values before truncation.
        analytics?.logEvent(event!!, bundle)
        logger?.warn("(FIREBASE) Send event: $event " + StringUtils.toDisplayString(parameters))
    }

    /**
     * Only the first call starts the sink. startLocked runs while the lock is held, so a
     * concurrent logEvent or onResult waits until the buffers are replayed, and buffered items are
     * sent before new ones. started is set after startLocked returns, so if it throws the sink
     * stays unstarted.
     */
    override fun flush() {
        synchronized(lock) {
            if (started) {
                return
            }
            startLocked()
            started = true
        }
    }

    /**
     * Callers must hold the lock, because the pending buffers are read and cleared here.
     */
    private fun startLocked() {
        logger?.warn("(FIREBASE) Init")
        if (enabled) {
            val analytics = FirebaseAnalytics.getInstance(context)
            val app = SeldezoBaseApplication.getInstance()
            // Stays -1 when the package lookup throws, and is then sent as the user property "-1".
            var playServicesVersion = -1
            try {
                val info = app.packageManager.getPackageInfo("com.google.android.gms", 0)
                playServicesVersion = info.versionCode
            } catch (ex: Throwable) {
                // Ignore
            }
            analytics.setUserProperty("play_services_version", playServicesVersion.toString())
            // Clears any earlier user id before the buffered properties are applied, so a buffered
            // "user_id" set later in this method takes effect.
            analytics.setUserId(null)
            this.analytics = analytics
        }
        // Properties are applied before events.
        if (pendingProperties.size > 0) {
            applyUserProperties(
                PropertySink.SinkUtils.maskProperties(pendingProperties, 2))
            pendingProperties.clear()
        }
        if (pendingEvents.size > 0) {
            for (event in pendingEvents) {
                sendEvent(
                    event.getName(2),
                    event.getPropertiesForFlags(2),
                )
            }
            pendingEvents.clear()
        }
    }
}
