/*
 * Shows the behaviour settings screen, binding each switch, the spinner, texts and warning rows to
 * LiveData and state from a BehaviorSettingsViewModel. onCreate builds the model, then the
 * binding, then every row binding, then sizes the battery and overlay buttons. After that, the
 * settings are reverted on every resume and applied on every pause, so each visible session begins
 * and ends through the model.
 */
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
import app.settings.behavior.BehaviorSettingsViewModel

/**
 * Settings screen whose switches, spinner and texts are bound to a BehaviorSettingsViewModel created by
 * SettingsBehaviorViewModelFactory.
 */
class SettingsBehaviorActivity : SeldezoActivity() {
    private lateinit var model: BehaviorSettingsViewModel
    private lateinit var binding: ActivitySettingsBehaviorBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Declared outside the try so it is surely assigned after it: the catch always returns.
        val viewModel: BehaviorSettingsViewModel
        try {
            // ViewModelProvider returns the model already held by this activity's store when one
            // exists, so the factory is only used when none does, such as on the first create.
            viewModel = ViewModelProvider(this, SettingsBehaviorViewModelFactory())[BehaviorSettingsViewModel::class.java]
        } catch (ex: Throwable) {
            log.error("Failed to create SettingsBehaviorViewModelFactory", ex)
            // Returning before setContentView leaves binding and model unset. Calling finish
            // inside onCreate skips onResume and onPause, so the lateinit model is never read
            // there.
            finish()
            return
        }

        binding = DataBindingUtil.setContentView(this, R.layout.activity_settings_behavior)
        binding.model = viewModel
        // The field is set only after the binding receives the model, and every bind call below
        // reads it.
        model = viewModel
        model.getBehaviorTitleLive().observe(this, ButtonStateObserver(this, 1))

        // Each row is bound to its own setting: its state, its title and its lock, which disables
        // the row while the setting is locked.
        bindSwitch(binding.autoStartSwitch, model.getEnabledState(), model.getRunOnStartupLive(), null, null, model.getEnabledReadOnly())
        bindSpinner(binding.activateContactSpinner, CharSequenceSpinnerAdapter(this), model.getActivationModeState(), model.getActivateOptions(), null, model.getActivateAllowedLive())
        bindText(binding.activateContactTitle, model.getActivateLive(), null, null, null, model.getActivateAllowedLive())

        bindSwitch(binding.showOnIncomingSwitch, model.getShowOnIncomingState(), model.getShowOnIncomingTitleLive(), null, null, model.getShowOnIncomingAllowedLive())
        bindSwitch(binding.wakeOnIncomingSwitch, model.getDisplayOnState(), model.getDisplayOnSummaryLive(), null, null, model.getDisplayOnAllowedLive())
        // The same switch gets a second binding that controls its visibility, separate from its
        // state and lock.
        bindView(binding.wakeOnIncomingSwitch, model.getDisplayOnVisibleLive())

        bindSwitch(binding.autoBusyOnSilentSwitch, model.getAutoBusyState(), model.getAutoBusyTitleLive(), null, null, model.getAutoBusyAllowedLive())
        bindSwitch(binding.autoAvailableOnSendSwitch, model.getAutoAvailableState(), model.getAutoAvailableTitleLive(), null, null, model.getAutoAvailableAllowedLive())

        bindSwitch(binding.saveCameraPhotosSwitch, model.getSaveCameraPhotosState(), model.getSaveCameraTitleLive(), null, null, model.getSaveCameraPhotosAllowedLive())
        bindSwitch(binding.useSystemCameraSwitch, model.getUseSystemCameraState(), model.getUseSystemCameraTitleLive(), null, null, model.getUseSystemCameraAllowedLive())

        bindText(binding.pushNotificationsGroup.root, model.getC2dmTitleLive())
        bindSwitch(binding.pushNotificationsSwitch, model.getPushEnabledState(), model.getPushEnabledTitleLive(), null, null, model.getPushEnabledAllowedLive())
        bindView(binding.pushNotificationsSwitch, model.getPushEnabledVisibleLive())
        bindSwitch(binding.startOnIncomingAudioSwitch, model.getPushAudioState(), model.getPushAudioTitleLive(), null, null, model.getPushAudioAllowedLive())

        val iconDimension = UiUtils.getDimensionPixelSize(R.dimen.warning_icon_size)
        // A single orange alert drawable is built at warning_icon_size and used as the start
        // drawable of both warning texts.
        val icon = Icons.cache.getDrawableForColor("ic_alert", IconTint.ORANGE, iconDimension, 0)
        TextViewCompat.setCompoundDrawablesRelative(binding.batteryOptimizationsWarning, icon, null, null, null)
        TextViewCompat.setCompoundDrawablesRelative(binding.drawOverlaysWarning, icon, null, null, null)

        val application = SeldezoBaseApplication.getInstance()
        // The width is capped by the profile picture size and the smaller display side, and the
        // subtraction is applied after the outer min. For example, with 400 px, 1920 px and 1080
        // px the min is 400 px. With grid4 at 16 px the result is 400 − 32 = 368 px.
        val maxWidth = min(
            UiUtils.getDimensionPixelSize(R.dimen.profile_picture_size),
            min(ImageUtils.getLandscapeDisplayDimension(application), ImageUtils.getPortraitDisplayDimension(application))) -
                UiUtils.getDimensionPixelSize(R.dimen.grid4) * 2
        binding.batteryOptimizationsButton.maxWidth = maxWidth
        binding.drawOverlaysButton.maxWidth = maxWidth

        // The two buttons take different listener types: a ViewClickListener with code 1, and a
        // BehaviorSettingsClickListener.
        binding.batteryOptimizationsButton.setOnClickListener(ViewClickListener(this, 1))
        binding.drawOverlaysButton.setOnClickListener(BehaviorSettingsClickListener(this))

        bindText(binding.workingInBackgroundGroup.root, model.getBackgroundTitleLive())
        bindView(binding.batteryOptimizationsGroup, model.getBatteryReadOnly())
        bindText(binding.batteryOptimizationsWarning, model.getBatteryTitleLive())
        bindText(binding.batteryOptimizationsButton, model.getBatteryDisableTitle())
        bindView(binding.drawOverlaysGroup, model.getOverlaysReadOnly())
        bindText(binding.drawOverlaysWarning, model.getOverlaysOffTitle())
        bindText(binding.drawOverlaysButton, model.getOverlaysEnableTitle())
        bindSwitch(binding.alwaysOn, model.getC2dmState(), model.getAlwaysOnTitle(), null, null, model.getC2dmAllowedLive())
    }

    override fun onPause() {
        super.onPause()
        // This runs on every pause, including when the activity finishes through up navigation.
        model.applySettings()
    }

    override fun onResume() {
        super.onResume()
        // This also runs on the first resume after onCreate, before the screen is tracked, so the
        // model's revert step always runs before the user interacts.
        model.revertSettings()
        val analytics = AppServices.getLogger()
        analytics.trackScreen("/Settings/Behavior")
    }

    companion object {
        const val NO_FLAGS = 0
    }

    override fun onSupportNavigateUp(): Boolean {
        // This finishes the activity instead of navigating to a parent. onPause still follows, so
        // applySettings runs.
        finish()
        return true
    }
}
