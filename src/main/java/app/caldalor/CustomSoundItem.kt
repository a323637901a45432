/*
 * View model for one custom sound. It holds the file info and exposes selection, error and delete
 * state as LiveData for the row, and it forwards selection and deletion to the settings
 * environment. commitChanges lowers the delete flag, copies the selection from the SoundOption
 * holder and recomputes the error message. The constructor calls it once, so every value is set
 * before the row binds. Equality and hashing use only the file info.
 */
package app.caldalor

import androidx.lifecycle.MutableLiveData
import app.audio.settings.SettingsEnvironment
import app.audio.settings.SettingsViewModel

class CustomSoundItem(environment: SettingsEnvironment, val soundOption: SoundPicker.SoundFileInfo, soundOptionHolder: SoundOption, builtIn: Boolean): SettingsViewModel<SettingsEnvironment>(environment, false) {
    private val soundOptionHolder: SoundOption
    val subtitle: String
    val selectedLive: MutableLiveData<Boolean?>
    val errorLive: MutableLiveData<String?>
    private val deletable: Boolean

    val deleteLive: MutableLiveData<Boolean>
    val deleteLabel: String

    val isDeletable get() = deletable

    init {
        this.subtitle = soundOption.name
        this.soundOptionHolder = soundOptionHolder
        selectedLive = MutableLiveData<Boolean?>()
        errorLive = MutableLiveData<String?>()
        // Built-in sounds are never deletable.
        this.deletable = !builtIn
        deleteLive = MutableLiveData<Boolean>()
        deleteLabel = lookupString("button_delete")
        commitChanges()
    }

    override fun loadSettings() {
        val errorType = this.soundOption.error
        // Error 0 gives -1. Error n reads errorTypeIds[n - 1], and an ordinal past the table gives
        // 0. For example, error 2 reads index 1, gets 2 and picks the format message, while error
        // 5 gives 0 and no message.
        val errorKey = if (errorType == 0) -1 else ErrorMappings.errorTypeIds.getOrElse(errorType - 1) { 0 }
        val message = when (errorKey) {
            1 -> this.lookupString("options_alert_error_size")
            2 -> this.lookupString("options_alert_error_format")
            else -> null
        }
        // A null message empties the row's error line.
        this.setIfChanged(this.errorLive, message)
    }

    fun selectIfSupported() {
        // A sound with any error cannot be selected, so the click has no effect.
        if (soundOption.error != 0) {
            return
        }
        soundOptionHolder.notifySelected(environment.appState)
    }

    fun deleteSound() {
        // Lowering the flag first makes the holder's observer dismiss the menu. The session call
        // is skipped when sessionState is null.
        setIfChanged(deleteLive, false)
        environment.sessionState?.selectSound(soundOption.filePath)
    }

    public override fun commitChanges() {
        setIfChanged(deleteLive, false)
        setIfChanged(selectedLive, this.soundOptionHolder.isSelected)
        loadSettings()
    }

    fun confirmDelete() {
        // The holder observes this flag, so raising it opens the delete menu.
        deleteLive.setValue(true)
    }

    override fun equals(other: Any?): Boolean {
        val item = other as? CustomSoundItem
        // Items compare equal when their file info is equal, even if their built-in flags differ.
        return item != null && this.soundOption  == item.soundOption
    }

    override fun hashCode(): Int {
        return this.soundOption.hashCode()
    }

    // Maps the ordinal of a file error to the message it shows
    private object ErrorMappings {
        val errorTypeIds: IntArray

        init {
            errorTypeIds = IntArray(2)
            errorTypeIds[0] = 1
            errorTypeIds[1] = 2
        }
    }
}
