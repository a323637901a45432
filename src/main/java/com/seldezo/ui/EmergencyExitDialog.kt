/*
 * Builds and runs the confirmation dialog for leaving emergency mode. createDialog inflates the
 * layout and wires the exit and cancel buttons to listeners that receive this instance. It then
 * creates the window through ConfirmDialog, fills in localized texts and shows it. The companion
 * functions act on an instance. onShown registers a HostStateForwarder as an application event
 * listener, and clearViews drops the view references and unregisters it. confirmExit and
 * performAction hand the stored data to the client's emergency manager and then dismiss the
 * dialog.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.view.LayoutInflater
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import app.chat.AppServices
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.core2.AppState
import com.ibnux.banten.R
import emergency.ExitReason

class EmergencyExitDialog(
    private val origin: ExitReason,
    private val contact: Contact?,
    private val name: String?,
    private val target: ChannelUser?,
    private val forced: Boolean
) {
    companion object {
        @JvmStatic
        fun clearViews(dialog: EmergencyExitDialog) {
            dialog.dialog = null
            dialog.exitButton = null
            dialog.cancelButton = null
            // Undoes the registration made in onShown and forgets the forwarder, so that a later
            // call does not remove it again.
            SeldezoBaseApplication.removeEventListener(dialog.receiver)
            dialog.receiver = null
        }

        @JvmStatic
        fun onShown(dialog: EmergencyExitDialog) {
            val events = AppServices.getLogger()
            events.setProperty("/ConfirmEmergencyExit", null)
            val receiver = HostStateForwarder(dialog)
            SeldezoBaseApplication.addEventListener(receiver)
            dialog.receiver = receiver
        }

        @JvmStatic
        fun confirmExit(dialog: EmergencyExitDialog) {
            val client = AppState.getClient()
            // With no client or no emergency manager nothing is called, but the dialog below is
            // still dismissed.
            client?.getEmergencyManager()?.let { it.onExit(dialog.origin) }
            dialog.dialog?.let { it.dismiss() }
        }

        @JvmStatic
        fun performAction(dialog: EmergencyExitDialog) {
            val client = AppState.getClient()
            // Unlike confirmExit, this passes everything the dialog was built with: origin,
            // contact, name, target and the forced flag.
            client?.getEmergencyManager()?.let {
                it.endEmergency(
                    dialog.origin,
                    dialog.contact,
                    dialog.name,
                    dialog.target,
                    dialog.forced
                )
            }
            dialog.dialog?.let { it.dismiss() }
        }

        @JvmStatic
        fun refreshTexts(dialog: EmergencyExitDialog) {
            dialog.updateTexts()
        }
    }

    private var dialog: AlertDialog? = null
    private var receiver: HostStateForwarder? = null
    private var exitButton: Button? = null
    private var cancelButton: Button? = null

    @SuppressLint("InflateParams")
    fun createDialog(activity: SeldezoActivityBase): Dialog {
        val dlg = ConfirmDialog(this);
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_emergency_exit, null);
        exitButton = view?.findViewById(R.id.exitButton)
        exitButton?.setOnClickListener(ReportAdminClickListener(this, 1))
        cancelButton = view?.findViewById(R.id.cancelButton)
        cancelButton?.setOnClickListener(ActionClickListener(this, 2))
        val actual = dlg.create(activity, null, view, false)
        // The cast throws unless ConfirmDialog.create returns an AlertDialog.
        dialog = actual as AlertDialog
        // This must run after the dialog and both buttons are assigned, because updateTexts writes
        // into them through null-safe calls and would otherwise skip them.
        updateTexts()
        dlg.applyWindowFlags()
        dlg.show()
        return actual
    }

    /**
     * The strings are looked up again on each call, so refreshTexts picks up whatever the language
     * manager returns now.
     */
    private fun updateTexts() {
        val lm = AppState.getLanguageManager()
        dialog?.setTitle(lm.lookupString("emergency_mode_exit_subtitle"))
        exitButton?.text = lm.lookupString("emergency_mode_exit")
        cancelButton?.text = lm.lookupString("button_cancel")
    }
}
