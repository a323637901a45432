/*
 * Renders one NotificationSoundSettingViewModel as a settings row. setItem from the base class
 * unbinds the previous model's observers and then calls bindItem, which pushes the current
 * LiveData values into the custom-sound text and three icon buttons and observes everything under
 * the bindVisibility owner, so later changes refresh the row. Clicks go the other way, calling
 * openDetails, toggleVibrate or toggleSound on the bound model, which changes its settings and,
 * through them, its LiveData. Whole-row enablement is written by two observers, details state and
 * enabledData, which both compute it from the same two values.
 */
package app.caldalor

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner

import com.ibnux.banten.R

import app.caldalor.NotificationSoundSettingViewModel.ToggleState
import app.core2.DeviceInfo2
import app.icons.IconTint
import app.icons.Icons

/**
 * Holder for a notification setting row with a label, a custom sound text and
 * vibrate, sound and details buttons.
 */
class NotificationSettingViewHolder(
    private val bindVisibility: LifecycleOwner,
    layoutInflater: LayoutInflater,
    parent: ViewGroup
) : BindingViewHolder<NotificationSoundSettingViewModel>(
    layoutInflater.inflate(R.layout.settings_notification_item, parent, false)
) {
    private val settingLabel = itemView.findViewById<TextView>(R.id.setting_label)
    private val customSoundText = itemView.findViewById<TextView>(R.id.custom_sound_text)
    private val vibrateButton = itemView.findViewById<ImageView>(R.id.vibrate_button)
    private val soundButton = itemView.findViewById<ImageView>(R.id.sound_button)
    private val detailsButton = itemView.findViewById<ImageView>(R.id.details_button)

    /**
     * The whole row forwards to the details action only on touchscreen devices, while the three
     * buttons are always wired; every handler does nothing while no item is bound.
     */
    init {
        if (DeviceInfo2.hasTouchscreen()) {
            itemView.setOnClickListener { onDetailsClicked() }
        }
        vibrateButton.setOnClickListener { onVibrateClicked() }
        soundButton.setOnClickListener { onSoundClicked() }
        detailsButton.setOnClickListener { onDetailsClicked() }
    }

    private fun onCustomSoundChanged(text: String?) {
        updateCustomSoundText(text)
    }

    fun onDetailsClicked() {
        this.item?.openDetails()
    }

    private fun onVibrateClicked() {
        this.item?.toggleVibrate()
    }

    companion object {
        /** ViewClickListener's call (its last kind). */
        @JvmStatic
        fun onVibrateClicked(holder: NotificationSettingViewHolder) = holder.onVibrateClicked()

        // The sound button's click as ClickDispatcher4 runs it for a holder.
        @JvmStatic
        fun onSoundClicked(holder: NotificationSettingViewHolder) = holder.onSoundClicked()
    }

    private fun onSoundClicked() {
        this.item?.toggleSound()
    }

    /**
     * The row is enabled only when details are on and enabledData is exactly true, so a null
     * enabledData leaves it disabled. updateSoundEnabled applies the same rule, so whichever
     * observer fires last gives the same answer.
     */
    private fun updateDetailsButton(viewModel: NotificationSoundSettingViewModel, state: ToggleState?) {
        bindButton(detailsButton, state)
        itemView.isEnabled = state is ToggleState.OnState && viewModel.enabledData.value == true
    }

    private fun updateSoundEnabled(viewModel: NotificationSoundSettingViewModel, enabled: Boolean) {
        settingLabel.isEnabled = enabled
        itemView.isEnabled = enabled && viewModel.getDetailsState().value is ToggleState.OnState
    }

    private fun updateSoundButton(state: ToggleState?) {
        bindButton(soundButton, state)
    }

    fun updateSettingLabel(text: String?) {
        settingLabel.text = text
    }

    private fun updateVibrateButton(state: ToggleState?) {
        bindButton(vibrateButton, state)
    }

    /**
     * Null or empty text hides the line with GONE so it takes no space; visibility is written only
     * when it actually has to change.
     */
    private fun updateCustomSoundText(text: String?) {
        customSoundText.text = text
        val isEmpty = text.isNullOrEmpty()
        if (customSoundText.visibility != View.GONE && isEmpty) {
            customSoundText.visibility = View.GONE
        } else if (customSoundText.visibility != View.VISIBLE && !isEmpty) {
            customSoundText.visibility = View.VISIBLE
        }
    }

    /**
     * A null or hidden state makes the button INVISIBLE, keeping its space so the other buttons do
     * not shift, and drops its content description. A shown state with enabled false is both
     * disabled and drawn with the grey tint, e.g. a locked sound entry that is on shows a grey
     * volume icon that ignores clicks.
     */
    private fun bindButton(view: ImageView, state: ToggleState?) {
        view.isEnabled = state?.enabled == true
        if (state == null || state is ToggleState.HiddenState) {
            view.visibility = View.INVISIBLE
            view.contentDescription = null

        } else {
            view.visibility = View.VISIBLE
            view.contentDescription = state.description
            if (state.enabled) {
                Icons.setDrawable(view, state.iconName)
            } else {
                Icons.setDrawableForStyle(view, state.iconName, IconTint.GREY)
            }
        }
    }

    /**
     * removeObservers drops every observer registered under bindVisibility on these six LiveData,
     * so this list must cover each one observed in bindItem; a missed one would keep updating a
     * recycled holder from its old model.
     */
    override fun detachObservers(item: NotificationSoundSettingViewModel) {
        with(item) {
            getVibrateState().removeObservers(bindVisibility)
            getCustomSoundText().removeObservers(bindVisibility)
            getSoundState().removeObservers(bindVisibility)
            getDetailsState().removeObservers(bindVisibility)
            getTitle().removeObservers(bindVisibility)
            enabledData.removeObservers(bindVisibility)
        }
    }

    /**
     * A null item hides the buttons and the custom-sound line, and also hides the divider, since
     * isReadOnly is then false.
     */
    override fun bindItem(item: NotificationSoundSettingViewModel?) {
        val isReadOnly = item?.getReadOnly() == true
        updateDividerVisibility(isReadOnly)

        // Values are applied directly first so the row is filled even before the owner is started;
        // observe then delivers the current value again once the owner is active, rewriting the
        // same content.
        updateCustomSoundText(item?.getCustomSoundText()?.value)
        item?.getCustomSoundText()?.observe(bindVisibility) { texr ->
            onCustomSoundChanged(texr)
        }

        bindButton(vibrateButton, item?.getVibrateState()?.value)
        bindButton(soundButton, item?.getSoundState()?.value)
        bindButton(detailsButton, item?.getDetailsState()?.value)
        if (item != null) {
            item.getVibrateState().observe(bindVisibility) { state -> updateVibrateButton(state) }
            item.getSoundState().observe(bindVisibility) { state -> updateSoundButton(state) }
            item.getDetailsState().observe(bindVisibility) { state ->
                updateDetailsButton(item, state) }
            item.getTitle().observe(bindVisibility) { text -> updateSettingLabel(text) }
            item.enabledData.observe(bindVisibility) {
                enabled ->
                updateSoundEnabled(item, enabled)
            }
        }
    }
}
