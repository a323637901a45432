/*
 * Shows and edits audio settings: onCreate builds an AudioSettingsViewModel through its factory,
 * then ties each control in the layout to that model's live values with bind* calls that take a
 * view, its data and optional enabled and visibility flags. If the model can't be built, the
 * activity finishes before any layout is set. Later calls depend on onCreate having set the model:
 * each pause calls applySettings and each resume calls revertSettings, and onResume also tracks
 * the screen.
 */
package com.seldezo.ui.settings.audio

import android.os.Bundle
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import app.settings.model.AudioSettingsViewModel
import app.settings.model.SettingsAudioViewModelFactory
import app.settings.model.SettingsTitleObserver
import com.ibnux.banten.R
import com.ibnux.banten.banten.shared.databinding.ActivitySettingsAudioBinding
import com.seldezo.ui.SeldezoActivity
import app.chat.AppServices
import app.icons.IconTint
import app.icons.Icons
import app.audio.settings.CharSequenceSpinnerAdapter

class SettingsAudioActivity : SeldezoActivity() {

    private lateinit var binding: ActivitySettingsAudioBinding
    private lateinit var model: AudioSettingsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any Throwable from the factory or provider is logged and ends the activity; the return
        // skips every binding below.
        val vm = try {
            ViewModelProvider(this, SettingsAudioViewModelFactory())[AudioSettingsViewModel::class.java]
        } catch (e: Throwable) {
            log.error("Failed to create SettingsAudioViewModelFactory", e)
            finish()
            return
        }

        // The model is handed to the binding so the layout's own expressions can read it, and kept
        // in a field for the lifecycle callbacks.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_settings_audio)
        binding.model = vm
        model = vm

        model.audioTitle.observe(this, SettingsTitleObserver(this))

        // Gain title, label and seek bar are editable while the amplifier is (no server value and
        // AGC off); the AGC switch while neither setting comes from the server.
        bindText(binding.playbackTitle, model.playbackAmplifierTitle, null, null, model.playbackAmplifierEnabled)
        bindText(binding.playbackGainLabel, model.playbackDbLabel, null, null, model.playbackAmplifierEnabled)
        // For the AGC switches the fourth argument (info text) is unused and the fifth is the
        // enabled flag, here the model's local-only value.
        bindSwitch(binding.playbackAgcSwitch, model.playbackAgcEnabled, model.playbackAgcTitle, null, model.playbackAgcLocal)
        // The seek bar's range comes from the model's maximum volume, so each step matches one
        // model level.
        bindSeekBar(binding.playbackGainSeekBar, model.playbackSeek, model.maxVolume, null, model.playbackAmplifierEnabled)

        bindText(binding.recordingTitle, model.recordingAmplifierTitle, null, null, model.recordingAmplifierEnabled)
        bindText(binding.recordingGainLabel, model.recordingDbLabel, null, null, model.recordingAmplifierEnabled)
        bindSwitch(binding.recordingAgcSwitch, model.recordingAgcEnabled, model.recordingAgcTitle, null, model.recordingAgcLocal)
        bindSeekBar(binding.recordingGainSeekBar, model.recordingSeek, model.maxRecordingVolume, null, model.recordingAmplifierEnabled)

        // The rows' "visible" data is their lock (bindConfigValue: the server sets the value), as
        // the alerts screen's rows take it: a locked row shows, disabled.
        bindSwitch(binding.noiseSuppressionSwitch, model.noiseSuppressionEnabled, model.noiseSuppressionTitle, model.noiseSuppressionInfo, null, model.noiseSuppressionVisible)
        bindSwitch(binding.smartBluetoothSwitch, model.smartAudioEnabled, model.smartAudioTitle, model.smartAudioInfo, null, model.smartAudioVisible)

        // The spinner's options and selected index both come from the model; its title row follows
        // the same visibility data.
        bindSpinner(binding.legacyBluetoothSpinner, CharSequenceSpinnerAdapter(this), model.legacyBluetoothSelection, model.legacyBluetoothOptions, null, model.legacyBluetoothVisible)
        bindText(binding.legacyBluetoothTitle, model.legacyBluetoothTitle, null, null, null, model.legacyBluetoothVisible)

        // The auto-volume section shows while a headset is available; a server value locks it.
        bindVisibility(binding.autoVolumeSection, model.isAutoVolumeEnabled)
        // Here the enabled slot is null and serverEntryExists fills the lock slot.
        bindSwitch(binding.autoVolumeSwitch, model.autoVolumeChecked, model.autoVolumeTitle, model.autoVolumeDescription, null, model.serverEntryExists)
        // The level bar is enabled only while auto volume is switched on.
        bindSeekBar(binding.autoVolumeSeekBar, model.autoVolumeLevel, null, null, model.autoVolumeChecked, model.serverEntryExists)

        // Both end icons use one pixel size from resources so they match on every density.
        val iconSize = resources.getDimensionPixelSize(R.dimen.options_screen_icon_size)
        binding.autoVolumeLeft.setImageDrawable(Icons.getDrawableForSize("ic_volume_off", IconTint.WHITE, iconSize))
        binding.autoVolumeRight.setImageDrawable(Icons.getDrawableForSize("ic_volume", IconTint.WHITE, iconSize))

        // The icons take the seek bar's enabled and lock values, so they grey out together with
        // it.
        bindImage(binding.autoVolumeLeft, null, model.autoVolumeChecked, model.serverEntryExists)
        bindImage(binding.autoVolumeRight, null, model.autoVolumeChecked, model.serverEntryExists)
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, including when the activity finishes, so leaving the screen commits
        // the edits.
        model.applySettings()
    }

    override fun onResume() {
        super.onResume()
        // Called on each resume, before the screen view is logged.
        model.revertSettings()
        AppServices.getLogger().trackScreen("/Settings/Audio")
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation just closes this activity and returns to whatever started it.
        finish()
        return true
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }

}
