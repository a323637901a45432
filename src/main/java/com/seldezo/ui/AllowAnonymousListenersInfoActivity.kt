/*
 * Over a see-through activity, a single dialog about anonymous listeners is shown, and closing it
 * finishes the activity. The dialog appears on resume and again when onLoaded runs, each time
 * replacing any dialog already open. The activity closes at once without a client or for a
 * signed-in client. An application lock is taken in onCreate and onRestart and released in onStop,
 * so each visible stretch holds it once.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MenuItem
import app.chat.AppServices
import com.ibnux.banten.R
import app.core2.AppState

class AllowAnonymousListenersInfoActivity : SeldezoActivityBase(), Refreshable {

    companion object {
        const val DEFAULT_CODE = 0
    }

    @SuppressLint("InflateParams")
    private fun showAnonymousInfoDialog() {
        // The dialog needs a resumed activity that is not closing, so calls at other times do
        // nothing.
        if (!isResumed() || isFinishing()) {
            return
        }

        // Because both onResume and onLoaded call this method, dismissing first keeps two dialogs
        // from stacking.
        dismissCurrentDialog()

        val lang = AppState.getLanguageManager()

        val dialog = object : BaseDialog(true, false) {

            // However the dialog is closed, the activity goes with it, since there is nothing else
            // to show.
            override fun onDismissed() {
                finish()
            }
        }

        dialog.setMessage(lang.lookupString("channel_anonymous_listener_info")
                .replace("%link%", "app-site.example", false))

        currentDialog = dialog.create(this, lang.lookupString("channel_anonymous_listener_title"),
                null, false)
        dialog.addPositiveButton(lang.lookupString("button_close"),
                DialogDismissListener2(dialog, DEFAULT_CODE))

        // A null result means no dialog was shown, so the blank activity is finished rather than
        // left empty.
        val baseDialog = dialog.show()
        if (baseDialog == null) {
            finish()
        }
    }

    override fun onLoaded() {
        dismissDialogs()
        showAnonymousInfoDialog()
    }

    final override fun onCreate(savedInstanceState: Bundle?) {
        val config = AppState.getConfig()
        setNightMode(config.booleanEntryAlias().value)
        // The theme is set before super.onCreate so that it applies when the window is created.
        setTheme(if (isNightMode()) R.style.Invisible_White else R.style.Invisible_Black)
        super.onCreate(savedInstanceState)

        // With both backgrounds cleared only the dialog is visible over the screen below.
        window.setBackgroundDrawable(null)
        window.decorView.setBackgroundDrawable(null)

        val client = AppState.getClient()
        // This screen only serves a public (not work) account. Otherwise it closes at once.
        if (client == null || client.isSignedIn2()) {
            finish()
            return
        }

        SeldezoBaseApplication.getInstance().acquireLock()
    }

    final override fun onRestart() {
        super.onRestart()
        // Balances the release in onStop when the screen comes back without being recreated.
        SeldezoBaseApplication.getInstance().acquireLock()
    }

    final override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return false
    }

    final override fun onResume() {
        super.onResume()

        val analytics = AppServices.getLogger()
        // Records this screen's path with the logger on each resume.
        analytics.setProperty("/AllowAnonymousListenersInfo", null)

        showAnonymousInfoDialog()
    }

    final override fun onStop() {
        super.onStop()

        // Pairs with the acquire in onCreate or onRestart.
        SeldezoBaseApplication.getInstance().releaseLock()

        dismissDialogs()
    }

    final override fun refresh() {
        finish()
    }
}
