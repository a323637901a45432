/*
 * Shows a location tracking permission screen backed by LocationPermissionViewModel. onCreate
 * obtains the model, binds the layout to it and keeps it in a field; onResume has the model update
 * its state and records a screen view, and onPause has it sync the permission state. Every exit,
 * including up navigation, passes through finish, so the caller always gets result code 1.
 */
package com.seldezo.ui.locationtracking

import app.chat.AppServices
import app.analytics.core.AnalyticsSink
import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.ibnux.banten.R
import com.ibnux.banten.banten.shared.databinding.ActivityLocationTrackingBinding
import com.seldezo.onboarding.view.LayoutProgressObserver
import com.seldezo.ui.SeldezoActivity
import app.locationsettings.LocationPermissionViewModel
import app.locationsettings.LocationPermissionViewModelFactory
import app.locationsettings.TitleObserver

class LocationTrackingActivity : SeldezoActivity() {
    override fun hasAccountsUi(): Boolean = true

    /**
     * Setting the result here rather than at each exit means back, up and any other finish call
     * report the same code.
     */
    override fun finish() {
        setResult(1)
        super.finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ViewModelProvider returns the same model instance across configuration changes, so its
        // state survives rotation.
        val model = ViewModelProvider(
            this,
            LocationPermissionViewModelFactory(),
        ).get(LocationPermissionViewModel::class.java)
        val dataBinding: ActivityLocationTrackingBinding =
            DataBindingUtil.setContentView(this, R.layout.activity_location_tracking)
        dataBinding.viewModel = model
        // Kept for onResume and onPause; onCreate runs before both, so the lateinit field is set
        // by then.
        this.model = model

        model.trackingEnabled.observe(
            this,
            LayoutProgressObserver(this, 2)
        )

        model.title.observe(
            this,
            TitleObserver(this, 0)
        )

        // Each view is passed to bindView with the model property that supplies its content.
        val titleView: View = findViewById(R.id.title)
        bindView(titleView, model.title)

        val messageView: View = findViewById(R.id.message)
        bindView(messageView, model.message)

        val descriptionView: View = findViewById(R.id.description)
        bindView(descriptionView, model.description)

        val button: View = findViewById(R.id.button)
        bindView(button, model.buttonLabel)
    }

    override fun onResume() {
        super.onResume()
        model.updateState()
        val analytics: AnalyticsSink = AppServices.getLogger()
        analytics.trackScreen("/LocationTrackingPermission")
    }

    override fun onPause() {
        super.onPause()
        model.syncPermissionState()
    }

    private lateinit var model: LocationPermissionViewModel

    companion object {
        const val RESULT_NONE = Activity.RESULT_CANCELED
    }
}
