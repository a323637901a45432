package app.caldalor

import android.net.Uri
import app.settings2.ConfigAccess
import app.sounderrors.SoundErrorText

/**
 * Session state that lists installed sounds, imports new ones and notifies listeners when that
 * list changes.
 */
interface SoundPicker {
    /**
     * Provides information about an installed sound.
     * @param name The name of the sound.
     * @param error Error of the sound file.
     * @param filePath The path to the sound file.
     */
    data class SoundFileInfo(val name: String, val error: Int, val filePath: String) {
        /**
         * The numeric error code is rendered as readable text.
         */
        override fun toString(): String {
            return "Info(name=$name, error=${SoundErrorText.describe(error)}, filePath=$filePath)"
        }
    }

    /**
     * Provides an event handler for sound change.
     */
    interface SoundPickerListener {
        /**
         * Occurs when the sound list is changed.
         */
        fun onChanged()
    }

    /**
     * Imports a sound from the given URI.
     */
    fun importSound(uri: Uri?, fileName: String)

    fun browse()

    val displayName: String

    /**
     * Gets list of installed sounds.
     */
    val sounds: List<SoundFileInfo>

    /**
     * Adds a sound list change listeners.
     * @param listener The listener to add.
     */
    fun addListener(listener: SoundPickerListener)

    /**
     * Removes a sound list change listeners.
     * @param listener The listener to remove.
     */
    fun removeListener(listener: SoundPickerListener)

    fun bindSetting(setting: ConfigAccess)

    fun selectSound(key: String)
}
