package app.core

import app.ui.AppGlobals

/**
 * The app's name and version, as invitations name the app they were sent from.
 */
object AppInfo {
    fun getName(): String = AppGlobals.appName

    @JvmStatic
    fun getVersion(): String = DeviceInfo.getAppVersion()
}
