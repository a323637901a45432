/*
 * Links a sound file name to a string setting. Selecting writes the name into the setting and,
 * when a player is given, submits the entry; isSelected compares the stored value with the name.
 */
package app.caldalor

import app.settings2.SettingEntry
import app.ui.Player

class SoundOption(val soundKey: String, private val soundFileName: String, private val selectedValue: SettingEntry<String?>?) {
    fun notifySelected(player: Player?) {
        val entry = selectedValue
        if (entry != null) {
            entry.value = soundFileName
            if (player != null) {
                player.submitResults(entry)
            }
        }
    }

    val isSelected get() = soundFileName == selectedValue?.value
}
