/*
 * A history settings screen that builds a HistoryOptionsViewModel, binds its LiveData to an error
 * panel, three spinners and a clear-all button, and sends user actions back into the model. Each
 * spinner choice goes to a model setter. When that setter returns false, a dialog opens whose
 * buttons either apply the choice or resync the spinner index, and the dialog subclasses also
 * resync on dismissal through getModel. Settings are applied in onPause and reverted in onResume.
 * Clear-all shows a progress indicator and registers a model callback that posts a
 * HistoryActivityRunnable to the UI runner, and closeScreen hides that indicator.
 */
package com.seldezo.ui.settings.history

import app.core2.AppState
import app.chat.AppServices
import android.os.Bundle
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.ibnux.banten.R
import com.ibnux.banten.banten.shared.databinding.ActivitySettingsHistoryBinding
import com.seldezo.onboarding.view.TextViewVisibilityObserver
import com.seldezo.ui.BaseDialog
import com.seldezo.ui.DialogDismissListener2
import com.seldezo.ui.UiUtils
import com.seldezo.ui.SeldezoActivity
import com.seldezo.ui.viewmodel.ClickifyTextObserver
import app.dispatch.ViewUpdateObserver
import app.history.DialogDismissListener
import app.history.HistoryActivityRunnable
import app.history.HistoryOptionsViewModel
import app.history.StorageStatus
import app.history.HistoryViewModelFactory
import app.icons.IconTint
import app.icons.Icons
import app.language.TextFormatter
import app.audio.settings.CharSequenceSpinnerAdapter

class SettingsHistoryActivity : SeldezoActivity() {

    private lateinit var binding: ActivitySettingsHistoryBinding
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any Throwable from building the model is logged and the activity finishes before the
        // layout is set. Calling finish() inside onCreate makes Android go straight to onDestroy,
        // so onResume and onPause never read the uninitialized model.
        val model = try {
            ViewModelProvider(this, HistoryViewModelFactory()).get(HistoryOptionsViewModel::class.java)
        } catch (ex: Throwable) {
            log.error("Failed to create SettingsHistoryViewModelFactory", ex)
            finish()
            return
        }
        binding = DataBindingUtil.setContentView(this, R.layout.activity_settings_history)
        binding.model = model
        // This lateinit field backs getModel, onPause, onResume and the dialogs, so it must be set
        // here before any of them can run.
        this.model = model


        model.getTitle().observe(this, ViewUpdateObserver(this, 2))

        bindVisibility(binding.error, model.getUnavailable())
        bindText(binding.errorTitle, model.getHistoryMessage(), null, nonEmpty(model.getHistoryMessage()))
        bindText(binding.errorDescription, model.getPermissionDescription(), null, nonEmpty(model.getPermissionDescription()))
        // The link text becomes clickable and is shown only while it is not empty
        val linkVisible = nonEmpty(model.getPermissionLink())
        model.getPermissionLink().observe(this, ClickifyTextObserver(binding.errorLink, this::onLinkClicked))
        linkVisible.observe(this, TextViewVisibilityObserver(binding.errorLink, 1))

        // The title is bound to the same visible and checked-effective LiveData as its spinner, so
        // label and control change state together.
        bindText(binding.retentionTitle, model.getAutoDeleteLabel(), null, null, model.getLimitVisible(), model.getLimitCheckedEffective())
        // The lambda receives the selected position; attemptSetRetention decides whether it is
        // applied at once or needs confirmation.
        bindSpinner(
            binding.retention,
            CharSequenceSpinnerAdapter(this),
            model.getLimitIndex(),
            model.getLimitOptions(),
            model.getLimitVisible(),
            model.getLimitCheckedEffective()
        ) { attemptSetRetention(it) }
        bindText(binding.retentionInfo, model.getLimitText())

        bindText(binding.voiceSizeTitle, model.getVoiceSizeLabel(), null, null, model.getVoiceSizeVisible(), model.getVoiceSizeCheckedEffective())
        bindSpinner(
            binding.voiceSize,
            CharSequenceSpinnerAdapter(this),
            model.getVoiceSizeIndex(),
            model.getVoiceSizeOptions(),
            model.getVoiceSizeVisible(),
            model.getVoiceSizeCheckedEffective()
        ) { attemptSetVoiceSize(it) }

        bindText(binding.imageSizeTitle, model.getImageCountLabel(), null, null, model.getImageCountVisible(), model.getImageCountCheckedEffective())
        bindSpinner(
            binding.imageSize,
            CharSequenceSpinnerAdapter(this),
            model.getImageCountIndex(),
            model.getImageCountOptions(),
            model.getImageCountVisible(),
            model.getImageCountCheckedEffective()
        ) { attemptSetImageSize(it) }

        // Unlike the spinner titles, the clear button's state comes from separate enabled and
        // visible LiveData.
        bindText(binding.clear, model.getTotalClearLabel(), null, model.getClearEnabled(), null, model.getClearVisible())
        binding.clear.setIcon(Icons.cache.getDrawableForStyle("ic_delete", IconTint.WHITE))
        binding.clear.setOnClickListener { showClearAllConfirmation() }
    }

    

    override fun onPause() {
        super.onPause()
        // Paired with revertSettings in onResume, so settings are applied each time the screen
        // pauses and reverted each time it resumes.
        model.applySettings()
    }

    override fun onResume() {
        super.onResume()
        model.revertSettings()
        AppServices.getLogger().trackScreen("/Settings/History")
    }



    private fun attemptSetRetention(position: Int) {
        val model = this.model
        // A true result means the model took the new limit; false means it held back, and the user
        // must confirm a deletion first.
        if (!model.selectLimit(position)) {
            val dialog = DeleteDetailsDialog(this)
            val textFormatter = AppState.getLanguageManager()
            dialog.setMessage(model.getLimitSubtitle().value)
            dialog.setIcon(getAlertIcon())
            setCurrentDialog(dialog.create(this, model.getLimitTitle().value, null, false))
            // Confirming calls refreshLimit, and cancelling calls syncLimitIndex so the spinner
            // shows the model's stored limit again.
            dialog.addPositiveButton(textFormatter.lookupString("details_history_button_delete")) { _, _ ->
                model.refreshLimit()
                dialog.dismiss()
            }
            dialog.addNegativeButton(textFormatter.lookupString("button_cancel"), null) { _, _ ->
                model.syncLimitIndex()
                dialog.dismiss()
            }
            dialog.show()
        }
    }

    private fun attemptSetVoiceSize(position: Int) {
        val model = this.model
        // Only an OK button is offered here; the voice size index is resynced through
        // ReduceVoiceDialog's dismissal hook.
        if (!model.setVoiceSize(position)) {
            val dialog = ReduceVoiceDialog(this)
            val textFormatter = AppState.getLanguageManager()
            dialog.setMessage(textFormatter.lookupString("options_history_confirm_reduce_voice"))
            dialog.setIcon(getAlertIcon())
            setCurrentDialog(dialog.create(this, null, null, false))
            dialog.addPositiveButton(textFormatter.lookupString("button_ok"), DialogDismissListener(dialog))
            dialog.show()
        }
    }

    private fun attemptSetImageSize(position: Int) {
        val model = this.model
        // A false result opens the same yes/no pattern as the retention limit, with
        // refreshImageCount on yes and syncImageCountIndex on no.
        if (!model.setImageCount(position)) {
            val dialog = ReduceImageDialog(this)
            val textFormatter = AppState.getLanguageManager()
            dialog.setMessage(textFormatter.lookupString("options_history_confirm_reduce_image"))
            dialog.setIcon(getAlertIcon())
            setCurrentDialog(dialog.create(this, null, null, false))
            dialog.addPositiveButton(textFormatter.lookupString("button_yes")) { _, _ ->
                model.refreshImageCount()
                dialog.dismiss()
            }
            dialog.addNegativeButton(textFormatter.lookupString("button_no"), null) { _, _ ->
                model.syncImageCountIndex()
                dialog.dismiss()
            }
            dialog.show()
        }
    }

    /**
     * The confirmation dialog is closed before the progress indicator appears. The model callback
     * does not touch views directly; it posts a HistoryActivityRunnable through AppState's UI
     * runner.
     */
    private fun confirmClearAll(dialog: BaseDialog, textFormatter: TextFormatter) {
        dialog.dismiss()
        showProgress(textFormatter.lookupString("options_history_deleting"))
        model.setCallback { AppState.getUiRunner().post(HistoryActivityRunnable(this)) }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun onLinkClicked(view: TextView, link: String?) {
        val model = this.model
        // A null or any other status does nothing. Without a visible activity, the settings page
        // is not opened.
        when (model.getStatus().value) {
            StorageStatus.NO_STORAGE_PERMISSION -> requestStoragePermission(null)
            StorageStatus.NO_STORAGE_PERMISSION_SILENT -> getVisibleActivity()?.let { UiUtils.openAppSettings(it, it.packageName) }
            else -> {}
        }
    }

    private fun showClearAllConfirmation() {
        // A confirmation is shown only while the activity is started and not finishing.
        if (!isStarted()) return
        if (isFinishing) return
        val textFormatter = AppState.getLanguageManager()
        val message = textFormatter.lookupString("options_history_confirm_clear_all")
        val dialog = BaseDialog(true, true)
        dialog.setIcon(getAlertIcon())
        dialog.setMessage(message)
        setCurrentDialog(dialog.create(this, null, null, false))
        dialog.addPositiveButton(textFormatter.lookupString("button_yes")) { _, _ ->
            confirmClearAll(dialog, textFormatter)
        }
        // The negative button only dismisses through DialogDismissListener2, so nothing is
        // cleared.
        dialog.addNegativeButton(textFormatter.lookupString("button_no"), null, DialogDismissListener2(dialog, 1))
        dialog.show()
    }

    /**
     * The dialog subclasses reach the model through this in their onDismissed hooks.
     */
    fun getModel(): HistoryOptionsViewModel = this.model

    /**
     * This only hides the progress indicator from confirmClearAll; the activity stays open.
     */
    fun closeScreen() = hideProgress()

    private lateinit var model: HistoryOptionsViewModel

    companion object {
        // The reduce-image dialog's buttons under the names the Java listeners call: yes applies
        // the reduced image count, no restores the spinner.
        @JvmStatic
        fun onReduceImageConfirmed(activity: SettingsHistoryActivity, dialog: ReduceImageDialog) {
            // The companion can read the private model field because it is declared inside the
            // class.
            activity.model.refreshImageCount()
            dialog.dismiss()
        }

        @JvmStatic
        fun onReduceImageDeclined(activity: SettingsHistoryActivity, dialog: ReduceImageDialog) {
            activity.model.syncImageCountIndex()
            dialog.dismiss()
        }
    }
}
