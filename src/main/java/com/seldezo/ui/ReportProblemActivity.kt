/*
 * Screen where the user types feedback and sends it through the app client. onCreate inflates the
 * layout, or logs and finishes if inflation throws, then onLoaded fills in the localized title and
 * caption and rebuilds the menu. onPrepareOptionsMenu adds the send item. Tapping it hides the
 * keyboard, shows progress and passes the text to client.sendFeedback with success and failure
 * callbacks. Those callbacks do nothing unless isAlive reports the activity alive. Each
 * activityCreated call in onCreate is matched by activityDestroyed in onDestroy.
 */
package com.seldezo.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import app.chat.AppServices
import app.chat.Log2
import com.ibnux.banten.R
import com.ibnux.banten.banten.shared.databinding.ActivityReportProblemBinding
import app.core2.AppState

class ReportProblemActivity : SeldezoActivity() {

    /**
     * If a send is still in progress when this runs, the progress text is shown again.
     * invalidateOptionsMenu makes onPrepareOptionsMenu rebuild the send item with the current
     * strings.
     */
    override fun onLoaded() {
        val strings = AppState.getLanguageManager()
        title = strings.lookupString("report_a_problem")
        binding.reportProblemCaption.setText(strings.lookupString("feedback_caption"))
        if (isProgressShowing) {
            showProgress(AppState.getLanguageManager().lookupString("feedback_sending"))
        }
        invalidateOptionsMenu()
    }

    /**
     * Assigned in onCreate before anything reads it; if inflation fails, the activity finishes
     * before onResume could read it.
     */
    private lateinit var binding: ActivityReportProblemBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before inflation, so the failure path is also balanced: finish() inside onCreate
        // still leads to onDestroy.
        SeldezoBaseApplication.getInstance().activityCreated()
        try {
            binding = ActivityReportProblemBinding.inflate(layoutInflater)
            setContentView(binding.root)
        } catch (ex: Throwable) {
            Log2.logException("Can't start report problem activity", ex)
            finish()
            return
        }
        onLoaded()
    }

    /**
     * Returns true without inflating anything, because the only item is added in
     * onPrepareOptionsMenu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean = true

    override fun onDestroy() {
        super.onDestroy()
        SeldezoBaseApplication.getInstance().activityDestroyed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.menu_send -> {
                val message = binding.reportProblemEditText.text.toString()
                val client = AppState.getClient()
                // With no client, the tap shows no progress and sends nothing, but it is still
                // reported as handled.
                if (client != null) {
                    KeyboardUtils.hideKeyboard(this)
                    showProgress(AppState.getLanguageManager().lookupString("feedback_sending"))
                    // Both outcomes go through the companion functions, which check whether the
                    // activity is still alive before touching it.
                    client.sendFeedback(message, { onFeedbackSent(this) }, { onFeedbackFailed(this) })
                }
            }
            else -> return false
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        KeyboardUtils.hideKeyboard(this)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Clearing first keeps repeated prepare calls from stacking duplicate send items.
        menu.clear()
        val item = menu.add(0, R.id.menu_send, 0, AppState.getLanguageManager().lookupString("feedback_submit"))
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
        addAppBarButton(item, true, "ic_send")
        return true
    }

    override fun onResume() {
        super.onResume()
        AppServices.getLogger().trackScreen("/Feedback", null)
        binding.reportProblemEditText.requestFocus()
    }

    companion object {

        /**
         * On success, progress is hidden, a toast is shown and the screen closes.
         */
        private fun onFeedbackSent(activity: ReportProblemActivity) {
            if (activity.isAlive()) {
                activity.hideProgress()
                Svc.showToast(AppState.getLanguageManager().lookupString("feedback_sent"), null)
                activity.finish()
            }
        }

        /**
         * On failure, the screen stays open with the typed text so the user can press send again.
         */
        @JvmStatic
        fun onFeedbackFailed(activity: ReportProblemActivity) {
            if (activity.isAlive()) {
                activity.hideProgress()
                activity.showToastText(AppState.getLanguageManager().lookupString("feedback_not_sent"))
            }
        }

    }

}
