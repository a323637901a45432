package com.seldezo.ui.settings.notifications

import android.os.Bundle

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.caldalor.SettingsAdapter
import app.caldalor.SoundPickerViewModel
import app.caldalor.SoundPickerViewModelFactory
import app.dispatch.TargetObserver
import app.dispatch.VisibilityObserver

import com.ibnux.banten.R
import com.seldezo.ui.SeldezoActivity

class SettingsNotificationsDetailActivity : SeldezoActivity() {
    companion object {
        /**
         * Extra keys that SettingsNotificationsActivity fills when it opens this screen.
         */
        const val BUNDLE_TITLE = "com.seldezo.settings.notifications.SETTING_TITLE"
        const val BUNDLE_CONFIG_ENTRY = "com.seldezo.settings.notifications.CONFIG_ENTRY"
    }

    lateinit var viewModel: SoundPickerViewModel
    lateinit var recycler: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_notifications_detail)

        // A missing extra yields null, which is passed to the factory as is.
        val title = intent.getStringExtra(BUNDLE_TITLE)
        val configEntry = intent.getStringExtra(BUNDLE_CONFIG_ENTRY)

        viewModel = ViewModelProvider(this, SoundPickerViewModelFactory(title, configEntry)).get(
            SoundPickerViewModel::class.java)

        recycler = findViewById(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = SettingsAdapter(this, viewModel)

        // Sets the title from the value held now, before the observer is attached.
        setTitle(viewModel.title.value)
        viewModel.title.observe(this, TargetObserver(this, 3))
        viewModel.error.observe(this, VisibilityObserver(this, 2))
    }

    public override fun onPause() {
        super.onPause()
        // Same apply-on-pause, revert-on-resume pairing as the list screen.
        viewModel.applySettings()
    }

    override fun onResume() {
        super.onResume()
        viewModel.revertSettings()
    }

    public override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onStorageGranted() {
        // Reloads the view model once storage access is granted.
        viewModel.refreshCustomSounds()
    }
}
