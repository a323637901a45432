/*
 * Singleton SoundPicker that forwards every call to one SoundFilesImpl, which is built from
 * app-wide services the first time the object is accessed.
 */
package app.caldalor

import android.net.Uri
import app.chat.AppServices
import app.core2.AppState
import app.core2.AppStorage
import app.core2.TimerManager
import app.settings2.ConfigAccess

internal object SoundFilesFacade : SoundPicker {
    /**
     * Argument order matters: file storage (which may be null), background scheduler, main
     * scheduler, then key-value preferences.
     */
    private val impl = SoundFilesImpl(
        AppServices.getPresence(),
        TimerManager.getInstance().snapshot,
        AppState.getUiRunner(),
        AppStorage.getInstance()
    )

    override val displayName: String
        get() = impl.displayName

    override val sounds: List<SoundPicker.SoundFileInfo>
        get() = impl.sounds

    override fun selectSound(path: String) = impl.selectSound(path)

    override fun browse() = impl.browse()

    override fun addListener(listener: SoundPicker.SoundPickerListener) = impl.addListener(listener)

    override fun removeListener(listener: SoundPicker.SoundPickerListener) = impl.removeListener(listener)

    override fun bindSetting(config: ConfigAccess) = impl.bindSetting(config)

    override fun importSound(uri: Uri?, forSoundName: String) = impl.importSound(uri, forSoundName)
}
