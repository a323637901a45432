package app.channel

import com.seldezo.ui.EventListener

/**
 * Adds lifecycle and close hooks to the menu callbacks. session may be null.
 */
interface ChatCallback : EventListener {
    fun start()

    val isActive: Boolean

    val session: ChatEntry?

    fun onCloseRequested()
}
