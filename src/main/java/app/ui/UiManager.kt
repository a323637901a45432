package app.ui

import android.app.Activity

/**
 * What the running UI tells the rest of the app, and the screens it opens on request.
 */
interface UiManager {
    val isVisible: Boolean
    val isMainActive: Boolean
    val isTalking: Boolean
    val isCarModeOn: Boolean
    val currentTab: MainTab?
    val currentActivity: Activity?

    fun isVoxReady(): Boolean
    fun isCarModeAvailable(): Boolean
    /** The talk screen's shown tab, or null while it is hidden; read back as currentTab. */
    fun setTab(tab: MainTab?)
    fun setCarMode(on: Boolean)
    fun applyCarMode(on: Boolean, animate: Boolean)
    fun enterCarMode()
    fun exit()
    fun refresh(activity: Activity?)
    fun openMainScreen(bringToFront: Boolean, clearTop: Boolean)
    fun openUnlockScreen(unlock: Boolean, wake: Boolean)
}
