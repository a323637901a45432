/*
 * Turns an integer setting entry into a mode index through the host's lookup of its value.
 */
package app.settings.model

import app.settings2.SettingEntry

internal class EntryModeMapper(
    private val host: AudioSettingsViewModel
) : Function1<SettingEntry<Int>, Int> {
    override fun invoke(it: SettingEntry<Int>): Int = host.findModeIndex(it.value)
}
