/*
 * Shows the appearance settings screen by creating an AppearanceViewModel through its factory,
 * attaching it to the data-binding layout, and then wiring each widget that exists in the layout
 * to view-model values through bindSpinner, bindText, bindSeekBar and bindSwitch. The lifecycle
 * hooks frame each visible period: onResume calls revertSettings first, and onPause calls
 * applySettings.
 */
package com.seldezo.ui.settings.appearance

import android.os.Bundle
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import app.appearance.AppearanceViewModel
import appearancemodel.AppearanceViewModelFactory
import com.ibnux.banten.R
import com.ibnux.banten.banten.shared.databinding.ActivitySettingsAppearanceBinding
import com.seldezo.ui.SeldezoActivity
import app.chat.AppServices
import app.locationsettings.TitleObserver
import app.audio.settings.CharSequenceSpinnerAdapter

class SettingsAppearanceActivity : SeldezoActivity() {

    companion object {
        const val DEFAULT_STATE = 0
    }

    /**
     * Assigned only in onCreate. Every later use depends on that assignment having succeeded.
     */
    private lateinit var viewModel: AppearanceViewModel

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // Catching Throwable covers exceptions and errors raised while the factory builds the view
        // model.
        try {
            viewModel = ViewModelProvider(
                this,
                AppearanceViewModelFactory()
            ).get(AppearanceViewModel::class.java)
        } catch (t: Throwable) {
            log.error("Failed to create SettingsAppearanceViewModelFactory", t)
            // Finishing and returning stops the layout from being inflated and bound when there is
            // no view model.
            finish()
            return
        }

        val binding = DataBindingUtil.setContentView<ActivitySettingsAppearanceBinding>(
            this,
            R.layout.activity_settings_appearance
        )
        // Layout binding expressions read from this model, so it must be set before the manual
        // bindings below.
        binding.model = viewModel

        viewModel.getOptionsTitle().observe(this, TitleObserver(this, 1))

        val languageSpinner = findViewById<Spinner>(R.id.languageSpinner)
        // findViewById returns null when the inflated layout has no view with this id. Each
        // binding below is skipped in that case rather than failing.
        if (languageSpinner != null) {
            bindSpinner(
                languageSpinner,
                CharSequenceSpinnerAdapter(this),
                viewModel.getLanguageIndex(),
                viewModel.getLanguageNames(),
                null,
                viewModel.isAutoLanguage()
            )
        }

        val languageTitle = findViewById<TextView>(R.id.languageTitle)
        if (languageTitle != null) {
            bindText(languageTitle, viewModel.getLanguageTitle())
        }

        val themeSpinner = findViewById<Spinner>(R.id.themeSpinner)
        if (themeSpinner != null) {
            bindSpinner(
                themeSpinner,
                CharSequenceSpinnerAdapter(this),
                viewModel.getThemeIndex(),
                viewModel.getThemeNames()
            )
        }

        val themeTitle = findViewById<TextView>(R.id.themeTitle)
        if (themeTitle != null) {
            bindText(themeTitle, viewModel.getThemeTitle())
        }

        val fontBoostTitle = findViewById<TextView>(R.id.fontBoostTitle)
        if (fontBoostTitle != null) {
            // The black-theme flag goes in the fifth argument position. The gain label below
            // passes the white-theme flag in the sixth position instead.
            bindText(
                fontBoostTitle,
                viewModel.getFontBoostTitle(),
                null,
                null,
                viewModel.getBlackThemeEnabled()
            )
        }

        val fontBoostGainLabel = findViewById<TextView>(R.id.fontBoostGainLabel)
        if (fontBoostGainLabel != null) {
            bindText(
                fontBoostGainLabel,
                viewModel.getBoostLabel(),
                null,
                null,
                null,
                viewModel.getWhiteThemeEnabled()
            )
        }

        val fontBoostSeekBar = findViewById<SeekBar>(R.id.fontBoostSeekBar)
        if (fontBoostSeekBar != null) {
            // The seek bar gets the current step value, the maximum step count and a second step
            // value, plus the black-theme flag.
            bindSeekBar(
                fontBoostSeekBar,
                viewModel.getBoostSteps(),
                viewModel.getMaxBoostSteps(),
                viewModel.getOtherBoostSteps(),
                viewModel.getBlackThemeEnabled()
            )
        }

        val orientationLockSwitch = findViewById<CompoundButton>(R.id.fixedOrientationSwitch)
        if (orientationLockSwitch != null) {
            bindSwitch(orientationLockSwitch, viewModel.getOrientationLocked(), viewModel.getOrientationLabel())
        }
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, so leaving or backgrounding the screen always calls applySettings.
        viewModel.applySettings()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume before screen tracking, including the first display after onCreate.
        viewModel.revertSettings()

        AppServices.getLogger().trackScreen("/Settings/Appearance")
    }

    override fun hasAccountsUi(): Boolean {
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        // Finishes this activity and returns true to report the Up navigation as handled.
        finish()
        return true
    }
}
