package com.seldezo.ui.settings.root

import app.chat.AppServices
import android.os.Bundle

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import androidx.recyclerview.widget.DividerItemDecoration
import app.settings.SettingsAdapter
import app.settings.SettingsMenuItem
import settings.SettingsRootViewModel
import settings.SettingsRootViewModelFactory

import com.ibnux.banten.R
import com.ibnux.banten.banten.shared.databinding.ActivitySettingsRootBinding
import com.seldezo.onboarding.view.DispatchingObserver
import com.seldezo.onboarding.view.TitleHintObserver
import com.seldezo.ui.UiUtils
import com.seldezo.ui.SeldezoActivity

class SettingsRootActivity : SeldezoActivity() {
    companion object {
        // Hands the latest settings items to the list adapter, if it still exists
        @JvmStatic
        fun updateItems(activity: SettingsRootActivity, items: List<*>) {
            // The adapter is null before onCreate assigns it and after onDestroy clears it. Late
            // calls are then ignored.
            @Suppress("UNCHECKED_CAST")
            activity.adapter?.setItems(items as List<SettingsMenuItem>)
        }
    }

    private var adapter: SettingsAdapter? = null
    private lateinit var model: SettingsRootViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val viewModel = ViewModelProvider(this, SettingsRootViewModelFactory()).get(
            SettingsRootViewModel::class.java)
        DataBindingUtil.setContentView<ActivitySettingsRootBinding>(this, R.layout.activity_settings_root).model = viewModel
        model = viewModel

        viewModel.title.observe(this, TitleHintObserver(this, 1))

        val divider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        UiUtils.getThemeDrawable(this, R.attr.listViewDialogDivider)?.let { divider.setDrawable(it) }

        // findViewById may return null here. Each use is guarded so a layout without the list
        // still opens.
        var recyclerView: RecyclerView? = findViewById(R.id.recyclerView)
        if (recyclerView != null) {
            recyclerView.addItemDecoration(divider)
        }

        if (recyclerView != null) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.getContext())
        }

        // The adapter is created even without a list view, so updateItems always has a target
        // while the activity lives.
        adapter = SettingsAdapter()
        if (recyclerView != null) {
            recyclerView.adapter = adapter
        }

        model.items.observe(this, DispatchingObserver(this, 1))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared so that updates arriving after destruction do nothing and the adapter is not
        // kept.
        adapter = null
    }

    override fun hasAccountsUi(): Boolean {
        return true
    }

    public override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    public override fun onPause() {
        super.onPause()
        // Applies pending edits when leaving. onResume reverts to the stored values.
        model.applySettings()
    }

    override fun onResume() {
        super.onResume()
        model.revertSettings()
        AppServices.getLogger().trackScreen("/Settings")
    }
}
