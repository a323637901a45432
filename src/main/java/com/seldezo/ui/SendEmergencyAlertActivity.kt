/*
 * Theme-only activity that hosts the emergency countdown dialog. It picks the night or day
 * invisible theme before super.onCreate. If the client has an active countdown, it applies window
 * flags, unlocks the screen and shows the dialog; otherwise it finishes at once. The dialog's
 * callback finishes the activity, and onDestroy dismisses any open dialogs.
 */
package com.seldezo.ui

import android.os.Bundle
import android.view.MenuItem
import app.core2.AppState

class SendEmergencyAlertActivity : SeldezoActivityBase() {
    override fun onCreate(savedInstanceState: Bundle?) {

        // The theme has to be set before super.onCreate for the window to use it.
        setNightMode(AppState.getConfig().booleanEntryAlias().value)
        setTheme(
            if (isNightMode)
                com.ibnux.banten.R.style.Invisible_White
            else
                com.ibnux.banten.R.style.Invisible_Black
        )

        super.onCreate(savedInstanceState)
        val client = AppState.getClient()
        // Without a client or an active emergency countdown, no dialog is shown.
        if (client != null && client.emergencyManager.isCountdownActive()) {
            applyWindowFlags(true, true, true)
            UiUtils.unlockScreen("emergency")
            // The callback passed here closes the activity when the dialog is done.
            currentDialog = EmergencyCountdownDialog().createDialog(this) {
               finish()
            }
        } else {
            finish()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps the dialog from outliving its activity.
        dismissDialogs()
        currentDialog = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return false
    }
}
