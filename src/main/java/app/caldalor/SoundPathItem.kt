/*
 * Builds the help text that tells where custom sounds go, and registers the file pick callback
 * with the environment. That registration is deferred while it is not allowed. applyPending
 * performs a deferred registration once.
 */
package app.caldalor

import android.os.Build
import androidx.lifecycle.MutableLiveData
import app.audio.settings.SettingsEnvironment
import app.audio.settings.SettingsViewModel
import app.core2.DeviceInfo2
import com.seldezo.ui.FilePickCallback

class SoundPathItem(environment: SettingsEnvironment, private val callback: FilePickCallback): SettingsViewModel<SettingsEnvironment>(environment, false) {
    val text = MutableLiveData<String>()
    private var pendingApply = false

    private val descriptionKey: String
    val soundsPath: String

    init {
        descriptionKey = "options_alert_description"
        // On API 28 and up, %package% in the template is replaced by the package name. Older
        // versions use the legacy string as it is.
        soundsPath = if (Build.VERSION.SDK_INT >= 28) {
            val template = lookupString("options_alert_sounds_path")
            template.replace("%package%", DeviceInfo2.getPackageName(), false)
        } else {
            lookupString("options_alert_sounds_path_legacy")
        }
        loadSettings()
    }

    override fun loadSettings() {
        val description = lookupString(descriptionKey).replace("%link%", soundsPath, false)
        val formatter = environment.localization
        // 1048576 bytes is 1 MiB, formatted with 0 as the second argument. Without a localization,
        // the %size% placeholder is replaced with nothing.
        val size = formatter?.formatFileSize(1048576L, 0) ?: ""
        setIfChanged(text, description.replace("%size%", size, false))
    }

    fun applyWhenAllowed(allowed: () -> Boolean) {
        if (!allowed()) {
            // Remember the request so that applyPending can register the callback later.
            pendingApply = true
            return
        }
        environment.registerCallback(callback)
    }

    fun applyPending() {
        if (!pendingApply) {
            return
        }
        // The flag is cleared before registering, so a repeated call registers nothing.
        pendingApply = false
        environment.registerCallback(callback)
    }

    public override fun commitChanges() {
        loadSettings()
    }
}
