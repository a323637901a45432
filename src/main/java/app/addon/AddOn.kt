package app.addon

import android.content.Intent
import com.seldezo.ui.MenuViewCallbacks

/**
 * A pluggable item that also receives menu callbacks through MenuViewCallbacks.
 */
interface AddOn : MenuViewCallbacks {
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
