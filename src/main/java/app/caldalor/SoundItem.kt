/*
 * Plain holder for one sound row: its name, optional toggles, selected-sound entry and selection
 * callback.
 */
package app.caldalor

import app.settings2.SettingEntry

class SoundItem (
        val name: String,
        val toggle: SettingEntry<Boolean>?,
        val secondaryToggle: SettingEntry<Boolean>?,
        val selectedSound: SettingEntry<String?>,
        val onSelect: () -> Unit
)
