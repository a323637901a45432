package app.settings.model

import app.audio.settings.SettingsEnvironment

/** Values the audio settings screen reads on top of its environment. */
interface AudioSettingsState : SettingsEnvironment {
    /**
     * Declared as val only, so implementers may compute each value per read.
     */
    val maxLevel: Int

    val bitrate: Int

    val defaultIndex: Int

    val headsetAvailable: Boolean

    val audioReady: Boolean

    val retryCount: Int
}
