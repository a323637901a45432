/*
 * Immutable set of alert options: an optional sound entry, a sound file entry, vibration flag and
 * style, and flags for managing audio and checking outgoing messages.
 */
package app.ui

import app.settings2.SettingEntry

data class AlertSettings(
    val soundEntry: SettingEntry<Boolean>?,
    val vibrate: Boolean,
    val soundFile: SettingEntry<String?>,
    val vibrateStyle: Player.Articulation,
    val manageAudio: Boolean,
    val checkOutgoingMessage: Boolean
) {
    /**
     * Prints every field under the label "Alert".
     */
    override fun toString(): String {
        return "Alert(soundEntry=$soundEntry, vibrate=$vibrate, soundFile=$soundFile, vibrateStyle=$vibrateStyle, manageAudio=$manageAudio, checkOutgoingMessage=$checkOutgoingMessage)"
    }
}
