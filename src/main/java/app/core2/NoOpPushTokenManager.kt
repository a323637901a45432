package app.core2

import app.util2.Controller
import app.util2.PushTokenListener

/**
 * The push token store of a device without push: never enabled and holds no token.
 */
class NoOpPushTokenManager : Controller {
    override fun addListener(listener: PushTokenListener) {}

    override fun removeListener(listener: PushTokenListener) {}

    override val label: String
        get() = ""

    override val summary: String?
        get() = null

    override val hintText: String?
        get() = null

    override val isEnabled: Boolean
        get() = false

    override fun reset() {}

    override fun release() {}

    override val description: String
        get() = ""
}
