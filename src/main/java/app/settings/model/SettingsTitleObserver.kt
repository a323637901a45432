/*
 * Copies each emitted string, null included, into the given activity's title when observing a
 * LiveData.
 */
package app.settings.model

import androidx.lifecycle.Observer

import com.seldezo.ui.settings.audio.SettingsAudioActivity

class SettingsTitleObserver(
    private val activity: SettingsAudioActivity
) : Observer<String?> {

    override fun onChanged(value: String?) {
        activity.title = value
    }

}
