package app.channel

import com.seldezo.ui.MenuViewCallbacks

/**
 * Adds lifecycle and close hooks to the menu callbacks. session may be null.
 */
interface ChatCallback : MenuViewCallbacks {
    fun start()

    val isActive: Boolean

    val session: ChatEntry?

    fun onCloseRequested()
}
