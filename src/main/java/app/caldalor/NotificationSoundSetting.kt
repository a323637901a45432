package app.caldalor

import app.settings2.SettingEntry

/**
 * One alert row's settings: whether its sound plays, whether it vibrates (null for alerts that
 * have no vibration), the sound file, the row's title key, and what runs when the sound is
 * switched on (a preview of the alert).
 */
class NotificationSoundSetting(
    private val titleKey: String,
    private val soundEnabled: SettingEntry<Boolean>,
    private val vibrateEnabled: SettingEntry<Boolean>?,
    private val soundPath: SettingEntry<String?>,
    private val onSoundEnabled: () -> Unit
) {
    fun titleKey(): String = titleKey

    fun soundEnabled(): SettingEntry<Boolean>? = soundEnabled

    fun vibrateEnabled(): SettingEntry<Boolean>? = vibrateEnabled

    fun soundPath(): SettingEntry<String?> = soundPath

    fun onSoundEnabled(): () -> Unit = onSoundEnabled
}
