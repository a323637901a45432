/*
 * Shows a dialog notification in an activity whose theme is set from the night-mode state.
 * onCreate finds the notification by the id in the intent extra, shows the dialog and subscribes
 * to its dismissFlow. Each emission then closes everything if the notification is no longer
 * visible, or rebuilds the dialog otherwise. The first action becomes the negative button and the
 * second the positive one. Each runs its tap action and, if dismissible, records a VIA_SELDEZO
 * dismissal and finishes; cancelling records VIA_SYSTEM. onDestroy disposes the subscription.
 */
package com.seldezo.plugins

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import com.ibnux.banten.R
import com.seldezo.platform.plugins.PlugInManager
import com.seldezo.platform.plugins.PlugInServices
import com.seldezo.ui.SeldezoActivityBase
import app.ui.AppGlobals
import app.dialogs.BaseNotification
import app.dialogs.DialogNotification
import app.dialogs.NotificationAction
import app.core2.AppState
import app.core.LightThemeChecker
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Shows a [DialogNotification] as a dialog.
 */
class PlugInNotificationDialogActivity : SeldezoActivityBase() {
    private lateinit var notification: DialogNotification
    private lateinit var disposable: Disposable

    override fun onCreate(savedInstanceState: Bundle?) {
        // A non-Boolean login response value would throw ClassCastException here; null passes
        // through.
        val state = AppState.getInstance().getLoginResponse().value as Boolean?
        setNightMode(state)
        // The theme must be set before super.onCreate to apply to this window.
        setTheme(if (isNightMode()) R.style.Invisible_White else R.style.Invisible_Black)
        super.onCreate(savedInstanceState)

        // A missing intent or extra, an unknown id or a non-dialog notification all yield null.
        val dialogNotification = this.intent
                ?.getStringExtra(DIALOG_ID)
                ?.let { (PlugInManager.getInstance() as PlugInServices).services.notifications.find(it) }
            as? DialogNotification

        if (dialogNotification == null) {
            AppGlobals.logSink.debug("(DIALOG) Unable to launch dialog, attempted to create activity without providing a dialog notification instance")
            // Finishing here leaves disposable unassigned, which onDestroy checks for.
            finish()
            return
        }

        notification = dialogNotification
        showNotificationDialog()

        // The subscription starts only after the first dialog is shown.
        disposable = notification.dismissFlow.subscribe(::handleNotificationUpdate)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::disposable.isInitialized) {
            disposable.dispose()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up navigation finishes without recording any dismissal.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return false
    }

    override fun onLoaded() {
        notification.update()
    }

    private fun handleNotificationUpdate(notification: DialogNotification) {
        // The override records the dismissal, closes the dialog and finishes; the second finish
        // repeats the last step.
        if (!notification.isVisible) {
            dismissDialog()
            finish()
        } else {
            // Only the shown dialog goes: the override would also dismiss the notification and
            // finish.
            super.dismissDialog()
            // The new dialog uses the notification's current title, subtitle and actions.
            showNotificationDialog()
        }
    }

    private fun showNotificationDialog() {
        // The dialog theme follows LightThemeChecker, not the night mode used for the activity
        // theme.
        val dialogTheme = if (LightThemeChecker.hasLightTheme(this)) R.style.Dialog_White else R.style.Dialog_Black
        val builder = AlertDialog.Builder(this, dialogTheme)

        builder.setTitle(notification.title).setMessage(notification.subtitle).setCancelable(true)

        // getOrNull omits a button when there are fewer actions, and actions past the second are
        // never shown.
        val negativeAction = notification.actions.getOrNull(0)

        if (negativeAction != null) {
            builder.setNegativeButton(negativeAction.text) { dialog, which ->
                negativeAction.tapAction.invoke()

                // A non-dismissible action leaves the notification recorded as shown and the
                // activity open.
                if (negativeAction.isDismissible) {
                    notification.dismiss(BaseNotification.Dismissal.VIA_SELDEZO)
                    finish()
                }
            }
        }

        val positiveAction = notification.actions.getOrNull(1)

        if (positiveAction != null) {
            builder.setPositiveButton(positiveAction.text) { dialog, which ->
                positiveAction.tapAction.invoke()

                if (positiveAction.isDismissible) {
                    notification.dismiss(BaseNotification.Dismissal.VIA_SELDEZO)
                    finish()
                }
            }
        }

        // Cancelling the dialog is recorded as a system dismissal, unlike the button paths, which
        // record VIA_SELDEZO.
        builder.setOnCancelListener {
            notification.dismiss(BaseNotification.Dismissal.VIA_SYSTEM)
            finish()
        }

        val dialog = builder.create()
        dialog.show()
        // The dialog is passed to the base activity, whose dismissDialog the update path calls.
        setDialog(dialog)
    }

    /**
     * Shared by both companion click entry points, with the same rules as the button lambdas.
     */
    private fun onActionClicked(action: NotificationAction) {
        action.tapAction.invoke()
        if (action.isDismissible) {
            notification.dismiss(BaseNotification.Dismissal.VIA_SELDEZO)
            finish()
        }
    }

    /**
     * The dismissal is recorded before the dialog closes and the activity finishes.
     */
    override fun dismissDialog() {
        notification.dismiss(BaseNotification.Dismissal.VIA_SELDEZO)
        super.dismissDialog()
        finish()
    }

    companion object {
        const val DIALOG_ID = "com.seldezo.plugins.DIALOG_ID"

        /** The dialog's buttons and cancel by name, as ConfirmListener, DeclineListener and DismissListener call them. */
        @JvmStatic
        fun onPositiveActionClicked(action: NotificationAction, activity: PlugInNotificationDialogActivity) =
            activity.onActionClicked(action)

        /**
         * Same body as the positive helper; only the name differs.
         */
        @JvmStatic
        fun onNegativeActionClicked(action: NotificationAction, activity: PlugInNotificationDialogActivity) =
            activity.onActionClicked(action)

        @JvmStatic
        fun onSystemDismiss(activity: PlugInNotificationDialogActivity) {
            // Mirrors the dialog's cancel listener.
            activity.notification.dismiss(BaseNotification.Dismissal.VIA_SYSTEM)
            activity.finish()
        }

        /**
         * Opens the dialog for the notification with this id; from outside an activity in a new
         * task.
         */
        @JvmStatic
        fun start(context: Context, id: String) {
            val intent = Intent(context, PlugInNotificationDialogActivity::class.java).putExtra(DIALOG_ID, id)
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
