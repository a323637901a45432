package app.addon

import android.content.Intent
import com.seldezo.ui.EventListener

/**
 * A pluggable item that also receives menu callbacks through EventListener.
 */
interface AddOn : EventListener {
    val type: AddOnType
    val key: String
    val name: String
    val launchIntent: Intent
    val isVisible: Boolean
    val summary: String
    val isConnected: Boolean

    fun refresh()

    fun addListener(listener: Callback)
    fun removeListener(listener: Callback)
}
