package com.seldezo.ui.settings.behavior

import app.chat.AppServices
import android.os.Bundle
import androidx.core.widget.TextViewCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.ibnux.banten.R
import com.ibnux.banten.banten.shared.databinding.ActivitySettingsBehaviorBinding
import com.seldezo.onboarding.view.ButtonStateObserver
import com.seldezo.onboarding.view.ViewClickListener
import com.seldezo.ui.UiUtils
import com.seldezo.ui.SeldezoActivity
import com.seldezo.ui.SeldezoBaseApplication
import app.core2.ImageUtils
import app.icons.IconTint
import app.icons.Icons
import kotlin.math.min
import app.audio.settings.CharSequenceSpinnerAdapter
import app.settings.behavior.BehaviorSettingsClickListener
import app.settings.behavior.SettingsBehaviorViewModelFactory
import settingsbehavior.SettingsViewModel

/**
 * Settings screen whose switches, spinner and texts are bound to a SettingsViewModel created by
 * SettingsBehaviorViewModelFactory.
 */
class SettingsBehaviorActivity : SeldezoActivity() {
    private lateinit var model: SettingsViewModel
    private lateinit var binding: ActivitySettingsBehaviorBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val viewModel: SettingsViewModel
        // If the factory throws, the activity finishes before the layout or model is set. Android
        // then skips onResume and onPause, so their use of the lateinit model is not reached.
        try {
            viewModel = ViewModelProvider(this, SettingsBehaviorViewModelFactory())[SettingsViewModel::class.java]
        } catch (ex: Throwable) {
            log.error("Failed to create SettingsBehaviorViewModelFactory", ex)
            finish()
            return
        }

        binding = DataBindingUtil.setContentView(this, R.layout.activity_settings_behavior)
        binding.model = viewModel
        model = viewModel
        model.behaviorTitleLive.observe(this, ButtonStateObserver(this, 1))

        bindSwitch(binding.autoStartSwitch, model.displayOnLiveState, model.saveCameraTitleLive, null, model.saveCameraReadOnly)
        bindSpinner(binding.activateContactSpinner, CharSequenceSpinnerAdapter(this), model.activationModeState, model.activateOptions, model.showOnIncomingLive)
        bindText(binding.activateContactTitle, model.activateTitle, null, null, model.showOnIncomingLive)

        bindSwitch(binding.showOnIncomingSwitch, model.displayOnState, model.activateLive, null, model.displayOnReadOnly)
        bindSwitch(binding.wakeOnIncomingSwitch, model.runOnStartupTitleLive, model.overlaysOffTitleLive, null, model.batteryDisableLive, model.overlaysReadOnly)

        bindSwitch(binding.autoBusyOnSilentSwitch, model.autoBusyState, model.autoBusyTitleLive, null, model.autoAvailableReadOnly)
        bindSwitch(binding.autoAvailableOnSendSwitch, model.enabledLive, model.showOnIncomingTitle, null, model.enabledReadOnly)

        bindSwitch(binding.saveCameraPhotosSwitch, model.autoBusyLive, model.activateOptionsTitle, null, model.displayOnLive)
        bindSwitch(binding.useSystemCameraSwitch, model.batteryLive, model.batteryTitleLive, null, model.batteryReadOnly)

        bindText(binding.pushNotificationsGroup.root, model.backgroundTitleLive)
        bindSwitch(binding.pushNotificationsSwitch, model.autoBusyReadOnly, model.pushEnabledTitleLive, null, model.displayOnTitleLive)
        bindSwitch(binding.startOnIncomingAudioSwitch, model.activateTitleLive, model.pushAudioTitleLive, null, model.pushAudioReadOnly, model.pushAudioAllowedLive)

        val iconDimension = UiUtils.getDimensionPixelSize(R.dimen.warning_icon_size)
        // One icon object is set on both warning texts.
        val icon = Icons.cache.getDrawableForColor("ic_alert", IconTint.ORANGE, iconDimension, 0)
        TextViewCompat.setCompoundDrawablesRelative(binding.batteryOptimizationsWarning, icon, null, null, null)
        TextViewCompat.setCompoundDrawablesRelative(binding.drawOverlaysWarning, icon, null, null, null)

        val application = SeldezoBaseApplication.getInstance()
        // Width is the smaller of the profile picture size and the shorter display side, minus two
        // grid4 margins. For example, with 400 px, a 360 px short side and 16 px grid4, it is 360
        // - 32 = 328. The subtraction applies after both min calls.
        val maxWidth = min(
            UiUtils.getDimensionPixelSize(R.dimen.profile_picture_size),
            min(ImageUtils.getLandscapeDisplayDimension(application), ImageUtils.getPortraitDisplayDimension(application))) -
                UiUtils.getDimensionPixelSize(R.dimen.grid4) * 2
        UiUtils.setMaxWidth(binding.batteryOptimizationsButton, maxWidth)
        UiUtils.setMaxWidth(binding.drawOverlaysButton, maxWidth)

        binding.batteryOptimizationsButton.setOnClickListener(ViewClickListener(this, 1))
        binding.drawOverlaysButton.setOnClickListener(BehaviorSettingsClickListener(this))

        bindText(binding.workingInBackgroundGroup.root, model.alwaysOnTitleLive)
        bindView(binding.batteryOptimizationsGroup, model.c2dmReadOnly)
        bindText(binding.batteryOptimizationsWarning, model.saveCameraTitle)
        bindText(binding.batteryOptimizationsButton, model.c2dmTitleLive)
        bindView(binding.drawOverlaysGroup, model.useSystemCameraLive)
        bindText(binding.drawOverlaysWarning, model.overlaysTitleLive)
        bindText(binding.drawOverlaysButton, model.overlaysEnableTitle)
        bindSwitch(binding.alwaysOn, model.backgroundLive, model.alwaysOnTitle, null, model.overlaysAllowedLive)
    }

    /**
     * Settings are applied each time the screen leaves the foreground, including after up
     * navigation finishes it.
     */
    override fun onPause() {
        super.onPause()
        model.applySettings()
    }

    /**
     * revertSettings runs on every resume, including the first one after onCreate.
     */
    override fun onResume() {
        super.onResume()
        model.revertSettings()
        val analytics = AppServices.getLogger()
        analytics.trackScreen("/Settings/Behavior")
    }

    companion object {
        const val NO_FLAGS = 0
    }

    /**
     * Finishing here goes through onPause, so pending changes are still applied.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
