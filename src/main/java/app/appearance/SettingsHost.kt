/*
 * Extends SettingsEnvironment with the font boost value that AppearanceViewModel reads.
 */
package app.appearance

import app.audio.settings.SettingsEnvironment

interface SettingsHost : SettingsEnvironment {
    val fontBoost: Int
}
