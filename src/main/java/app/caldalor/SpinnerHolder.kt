/*
 * Binds a settings row with a title and a spinner of option labels from a SettingOptionsViewModel.
 * bindItem observes labels, selected index, locked, enabled and title. Changes to enabled and
 * locked both go through updateState, which sets the enabled states and redraws the title with the
 * locked text. When the options change, the adapter is refilled while the selection listener is
 * detached, so selections set by code are not reported back as user choices. detachObservers
 * clears all five observations.
 */
package app.caldalor

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.audio.settings.CharSequenceSpinnerAdapter
import com.ibnux.banten.R
import com.seldezo.onboarding.view.ModelObserver
import com.seldezo.ui.ViewUtils
import com.seldezo.ui.SpinnerEx

class SpinnerHolder(private val lifecycleOwner: LifecycleOwner, inflater: LayoutInflater, parent: ViewGroup): BindingViewHolder<Any?>(inflater.inflate(R.layout.settings_spinner_item, parent, false)) {
    private val titleText: TextView
    private val spinner: SpinnerEx
    private val spinnerAdapter: CharSequenceSpinnerAdapter

    init {
        titleText = itemView.findViewById(R.id.title)
        spinner = itemView.findViewById(R.id.spinner)
        spinnerAdapter = CharSequenceSpinnerAdapter(itemView.context)
        spinner.adapter = spinnerAdapter
    }

    private fun onOptionsChanged(viewModel: SettingOptionsViewModel<*>, options: List<String>?) {
        // Without this, setItems and setSelection could call selectOption for a choice the user
        // never made.
        spinner.setOnItemSelectedListener(null)
        val opts = options ?: listOf("")
        // A null list becomes one empty label and is then treated like a real list, taking the
        // stored index and getting the listener. An empty list also shows one empty label, but it
        // selects 0 and leaves the listener off.
        spinnerAdapter.setItems(if (opts.isNotEmpty()) opts else listOf(""))
        val index = if (opts.isNotEmpty()) viewModel.selectedIndex.value ?: Int.MIN_VALUE else 0
        spinner.setSelection(index, false)
        if (opts.isNotEmpty()) {
            spinner.setOnItemSelectedListener(SpinnerSelectionListener(viewModel))
        }
    }

    private fun onTitleChanged(viewModel: SettingOptionsViewModel<*>, value: String) {
        val locked = viewModel.lockedLive.value ?: false
        // A null locked value counts as unlocked.
        titleText.text = ViewUtils.appendLockedText(titleText, value, locked, null)
    }

    private fun onEnabledChanged(viewModel: SettingOptionsViewModel<*>, enabled: Boolean?) {
        updateState(viewModel, enabled, viewModel.lockedLive.value)
    }

    fun onSelectionChanged(index: Int?) {
        val idx = index ?: 0
        // A null index becomes 0, and an empty adapter always gets 0.
        spinner.setSelection(if (spinnerAdapter.count <= 0) 0 else idx, false)
    }

    private fun onPreviewChanged(viewModel: SettingOptionsViewModel<*>, locked: Boolean?) {
        updateState(viewModel, viewModel.enabledLive.value, locked)
    }

    private fun updateState(viewModel: SettingOptionsViewModel<*>, enabled: Boolean?, locked: Boolean?) {
        val enabled = enabled ?: false
        val locked = locked ?: false
        // The spinner stays disabled while the adapter is empty, even if the setting is enabled.
        // Null enabled and null locked both count as false.
        spinner.setEnabled(enabled && !spinnerAdapter.isEmpty)
        titleText.setEnabled(enabled)
        val value = viewModel.title.value ?: ""
        titleText.text = ViewUtils.appendLockedText(titleText, value, locked, null)
    }

    override fun detachObservers(item: Any?) {
        val item = item as? SettingOptionsViewModel<*>
        item?.selectedIndex?.removeObservers(this.lifecycleOwner)
        item?.optionLabels?.removeObservers(this.lifecycleOwner)
        item?.lockedLive?.removeObservers(this.lifecycleOwner)
        item?.enabledLive?.removeObservers(this.lifecycleOwner)
        item?.title?.removeObservers(this.lifecycleOwner)
    }

    override fun bindItem(item: Any?) {
        val vm: SettingOptionsViewModel<*>? = item as? SettingOptionsViewModel<*>
        // Items of any other type leave the row unbound.
        if (vm != null) {
            vm.optionLabels.observe(lifecycleOwner, { options ->
                onOptionsChanged(vm, options)
            })
            vm.selectedIndex.observe(lifecycleOwner, ModelObserver(this, 1))
            vm.lockedLive.observe(lifecycleOwner, { locked ->
                onPreviewChanged(vm, locked)
            })
            vm.enabledLive.observe(lifecycleOwner, { enabled ->
                onEnabledChanged(vm, enabled)
            })
            vm.title.observe(lifecycleOwner, { value ->
                onTitleChanged(vm, value)
            })
        }
    }
}
