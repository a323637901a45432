package app.channel

import com.seldezo.ui.EventListener

/**
 * Adds lifecycle and close hooks to the menu callbacks. session may be null.
 */
interface ChatCallback : EventListener {
    fun start()

    val isActive: Boolean

    /**
     * The default contact comes from the setting's own value, so the menus offer no change of it.
     */
    val isDefaultContactLocked: Boolean
        get() = isActive

    val session: ChatEntry?

    fun onCloseRequested()
}
