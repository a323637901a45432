package app.core2

import android.content.Context
import app.settings2.ConfigAccess
import app.util2.Controller
import app.util2.PushTokenListener

/**
 * The push token store: hands the FCM token that FirebaseCloudMessagingService saves in the gcmId
 * setting to the subscribe and settings requests, as a key and value pair.
 */
class PushTokenManager(config: ConfigAccess, context: Context?) : Controller {
    private val token = config.gcmIdEntry()
    private val listeners = ArrayList<PushTokenListener>()

    override fun addListener(listener: PushTokenListener) {
        synchronized(listeners) { listeners.add(listener) }
    }

    override fun removeListener(listener: PushTokenListener) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    override val label: String
        get() = "push_token"

    override val summary: String?
        get() = "push_service"

    override val hintText: String?
        get() = token.value

    /**
     * Enabled once a token has been saved.
     */
    override val isEnabled: Boolean
        get() = !token.value.isNullOrEmpty()

    /**
     * Forgets the saved token; the next refresh saves a new one.
     */
    override fun reset() {
        token.value = null
    }

    override fun release() {
        synchronized(listeners) { listeners.clear() }
    }

    override val description: String
        get() = "fcm"
}
