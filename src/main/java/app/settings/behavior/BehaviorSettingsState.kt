/*
 * Contract the behavior settings screen uses for permission checks and the overlay dialog.
 */
package app.settings.behavior

import app.audio.settings.SettingsEnvironment

interface BehaviorSettingsState: SettingsEnvironment {

    fun openDialog()

    val isPromptNeeded: Boolean
    val isPermissionRequired: Boolean
    val canRunInBackground: Boolean
}
