/*
 * Declares what the settings menu needs on top of SettingsEnvironment: enable and mesh flags, an
 * optional UpsellProvider, one Intent per settings screen and the add-on settings items;
 * SettingsMenu implements it.
 */
package app.settings

import android.content.Intent
import app.addon.AddOn
import app.audio.settings.SettingsEnvironment
import app.core2.UpsellProvider

/**
 * Configuration data source for the settings menu
 */

interface SettingsMenuSource : SettingsEnvironment {
    val isEnabled: Boolean
    val isMeshEnabled: Boolean
    val hasMeshAccount: Boolean
    val user: UpsellProvider?
    val profileIntent: Intent
    val accountsIntent: Intent
    val appearanceIntent: Intent
    val audioIntent: Intent
    val notificationsIntent: Intent
    val pttButtonsIntent: Intent
    val behaviorIntent: Intent
    val historyIntent: Intent
    val aboutIntent: Intent
    val settingsItems: List<AddOn>
}
