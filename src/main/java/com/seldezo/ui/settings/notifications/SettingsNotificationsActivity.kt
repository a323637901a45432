package com.seldezo.ui.settings.notifications

import app.chat.AppServices
import android.content.Intent
import android.os.Bundle

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.caldalor.NotificationSettingsAdapter
import app.caldalor.NotificationSettingsViewModel
import app.caldalor.NotificationTitleObserver
import app.caldalor.NotificationSettingsViewModelFactory
import app.ui.AppGlobals

import com.ibnux.banten.R
import com.ibnux.banten.banten.shared.databinding.ActivitySettingsNotificationsBinding
import com.seldezo.ui.SeldezoActivity

class SettingsNotificationsActivity : SeldezoActivity() {
    private lateinit var model: NotificationSettingsViewModel
    private lateinit var recycler: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the view model cannot be built, the screen logs, finishes and returns before setting
        // content, so the rest of onCreate never reaches the uninitialized model.
        val viewModel = try {
            val factory = NotificationSettingsViewModelFactory(::openNotificationDetails)
            ViewModelProvider(this, factory).get(NotificationSettingsViewModel::class.java)
        } catch (ex: Throwable) {
            log.error("Failed to create SettingsNotificationsViewModelFactory", ex)
            finish()
            return
        }

        DataBindingUtil.setContentView<ActivitySettingsNotificationsBinding>(this, R.layout.activity_settings_notifications).model = viewModel
        model = viewModel

        model.title.observe(this, NotificationTitleObserver(this))

        recycler = findViewById(R.id.recycler)
        recycler.setLayoutManager(LinearLayoutManager(this))
        recycler.adapter = NotificationSettingsAdapter(this, model)
    }

    public override fun onPause() {
        super.onPause()
        // Edits are applied whenever the screen leaves the foreground, including when a detail
        // screen opens on top.
        model.applySettings()
    }

    override fun onResume() {
        super.onResume()
        // Each return to the foreground reverts the view model to the stored values.
        model.revertSettings()
        AppServices.getLogger().trackScreen("/Settings/Alerts")
    }

    public override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Passed to the factory as the item-click callback. The title and config entry may be null and
     * go into the extras unchanged.
     */
    private fun openNotificationDetails(title: String?, configEntry: String?) {
        val intent = Intent(AppGlobals.appContext, SettingsNotificationsDetailActivity::class.java)
        intent.putExtra(SettingsNotificationsDetailActivity.BUNDLE_TITLE, title)
        intent.putExtra(SettingsNotificationsDetailActivity.BUNDLE_CONFIG_ENTRY, configEntry)
        startActivity(intent)
    }
}
