package com.seldezo.ui.settings.audio

import android.os.Bundle
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import app.settings.model.AudioSettingsViewModel2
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
    private lateinit var model: AudioSettingsViewModel2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Creating the view model can throw. On failure the screen logs, finishes and returns
        // before setContentView, so binding and model stay unset. Android then skips onResume and
        // onPause, which would otherwise touch model.
        val vm = try {
            ViewModelProvider(this, SettingsAudioViewModelFactory())[AudioSettingsViewModel2::class.java]
        } catch (e: Throwable) {
            log.error("Failed to create SettingsAudioViewModelFactory", e)
            finish()
            return
        }

        // The view model is attached to the binding before any bind call below, so layout
        // expressions and the explicit bindings read the same instance.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_settings_audio)
        binding.model = vm
        model = vm

        model.audioTitleLive.observe(this, SettingsTitleObserver(this))

        bindText(
            binding.playbackTitle,
            model.playbackAmplifierTitleLive,
            null,
            null,
            model.playbackAutoVolumeLive
        )

        bindText(
            binding.playbackGainLabel,
            model.playbackDbLabelLive,
            null,
            null,
            null,
            model.playbackAgcVisibleLive
        )

        bindSwitch(
            binding.playbackAgcSwitch,
            model.playbackAgcLive,
            model.playbackAgcTitleLive,
            null,
            model.playbackAgcDescVisibleLive,
            model.playbackAgcHiddenLive
        )

        bindSeekBar(
            binding.playbackGainSeekBar,
            model.playbackDbInt,
            model.maxVolume,
            model.seekLevel,
            null,
            model.playbackAgcVisibleLive
        )

        bindText(
            binding.recordingTitle,
            model.recordAmplifierTitleLive,
            null,
            null,
            model.recordAutoVolumeLive
        )

        bindText(
            binding.recordingGainLabel,
            model.recordDbLabelLive,
            null,
            null,
            null,
            model.recordAgcVisibleLive
        )

        bindSwitch(
            binding.recordingAgcSwitch,
            model.recordAgcLive,
            model.recordAgcTitleLive,
            null,
            model.recordAgcDescVisibleLive,
            model.recordAgcHiddenLive
        )

        bindSeekBar(
            binding.recordingGainSeekBar,
            model.recordVolumeLive,
            model.maxRecordVolume,
            model.recordDbInt,
            null,
            model.recordAgcVisibleLive
        )

        bindSwitch(
            binding.noiseSuppressionSwitch,
            model.noiseSuppressionLive,
            model.noiseSuppressionTitleLive,
            model.noiseSuppressionInfoLive,
            model.smartVolumeVisibleLive,
            null
        )

        bindSwitch(
            binding.smartBluetoothSwitch,
            model.smartVolumeLive,
            model.smartVolumeTitleLive,
            model.smartVolumeInfoLive,
            model.smartVolumeEnabledVisibleLive,
            null
        )

        bindSpinner(
            binding.legacyBluetoothSpinner,
            CharSequenceSpinnerAdapter(this),
            model.bluetoothModeLive,
            model.modeOptionsLive,
            model.bluetoothVisibleLive
        )

        bindText(
            binding.legacyBluetoothTitle,
            model.legacyBtTitleLive,
            null,
            null,
            model.bluetoothVisibleLive
        )

        bindVisibility(binding.autoVolumeSection, model.autoVolumeEnabled)

        // The switch is checked from autoVolumeSeekValid and shown by serverEntryExists; the seek
        // bar below reuses both.
        bindSwitch(
            binding.autoVolumeSwitch,
            model.autoVolumeSeekValid,
            model.autoVolumeTitleLive,
            model.autoVolumeDescLive,
            model.serverEntryExists,
            null
        )

        bindSeekBar(
            binding.autoVolumeSeekBar,
            model.seekLevelLive,
            null,
            model.autoVolumeSeekLevel,
            model.serverEntryExists,
            model.autoVolumeSeekValid
        )

        // Both auto-volume icons are drawn once, at the options-screen icon size in pixels.
        // bindImage gets null as the image for both, leaving only the two flags.
        val iconSize = resources.getDimensionPixelSize(R.dimen.options_screen_icon_size)
        binding.autoVolumeLeft.setImageDrawable(Icons.getDrawableForSize("ic_volume_off", IconTint.WHITE, iconSize))
        binding.autoVolumeRight.setImageDrawable(Icons.getDrawableForSize("ic_volume", IconTint.WHITE, iconSize))

        bindImage(binding.autoVolumeLeft, null, model.autoVolumeSeekValid, model.serverEntryExists)
        bindImage(binding.autoVolumeRight, null, model.autoVolumeSeekValid, model.serverEntryExists)
    }

    override fun onPause() {
        super.onPause()
        // Edits made while the screen is visible are applied each time it leaves the foreground.
        model.applySettings()
    }

    override fun onResume() {
        super.onResume()
        // revertSettings runs on every resume, including the first one right after onCreate,
        // before the screen is tracked.
        model.revertSettings()
        AppServices.getLogger().trackScreen("/Settings/Audio")
    }

    /**
     * Up navigation just closes this activity; returning true marks the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }

}
