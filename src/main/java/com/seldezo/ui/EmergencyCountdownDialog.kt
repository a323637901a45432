/*
 * Shows a dialog while the client's emergency manager reports an active countdown, and turns the
 * user's response into an activation or a cancellation. createDialog builds it in one of two
 * modes: reverse mode, taken from isAutomaticCancelEnabled, shows a message, and the other mode
 * shows a timer icon with the seconds left. Callers feed in the time through setRemainingSeconds
 * and refreshCountdown, and flag expiry with markExpired. On dismissal, onDialogClosed releases
 * the lock and the listener and uses the expired, sent and reverse flags to pick the cancel to
 * send, if any.
 */
package com.seldezo.ui

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.chat.AppServices
import com.ibnux.banten.R
import app.core2.AppState
import emergency.EmergencyTrigger
import app.icons.IconTint
import app.icons.Icons
import java.text.NumberFormat

class EmergencyCountdownDialog {
    private var dialog: AlertDialog? = null
    private var iconView: ImageView? = null
    private var secondsView: TextView? = null
    private var reverseTextView: TextView? = null
    private var sendButton: Button? = null
    private var cancelButton: Button? = null

    /**
     * Set by markExpired. On close it suppresses the plain cancel, and in reverse mode
     * AUTOMATIC_CANCEL is sent instead.
     */
    private var expired = false
    private var reverse = false
    /**
     * Reset to 5 by each createDialog and changed afterwards only by setRemainingSeconds.
     */
    private var remainingSeconds: Long = 0
    /**
     * Set by onSendClicked; once it is true, closing the dialog sends no cancel at all.
     */
    private var sent = false
    /**
     * Holds baseDialog.isLightTheme() and chooses the icon tint and colour in updateCountdown.
     */
    private var dark = false

    private var emergencyListener: EmergencyEventListener? = null

    fun getDialog(): Dialog? {
        return dialog
    }

    /**
     * Returns the shown dialog. It returns null without touching any state when there is no client
     * or no active countdown. The caller's onDismissed runs before the internal cleanup.
     */
    fun createDialog(activity: SeldezoActivityBase, onDismissed: (() -> Unit)?): Dialog? {
        val client = AppState.getClient()
        // Shows nothing and returns null unless the emergency manager reports an active countdown.
        if (client == null || !client.emergencyManager.isCountdownActive()) {
            return null
        }
        reverse = client.emergencyManager.isAutomaticCancelEnabled()
        remainingSeconds = 5
        val baseDialog = object : BaseDialog(false, true) {
            override fun onReady() {
                sendEmergencyAlert()
            }

            override fun onDismissed() {
                onDismissed?.invoke()
                onDialogClosed()
            }
        }
        dark = baseDialog.isLightTheme()
        val inflater = LayoutInflater.from(activity)
        var view = inflater.inflate(R.layout.dialog_emergency_countdown, null)
        val countdownView = view?.findViewById<ViewGroup?>(R.id.countdownView)
        if (countdownView != null) {
            // Reverse mode hides the timer view and shows the reverse text, and the other mode
            // does the opposite. Visibility is set only when it differs.
            if (reverse && countdownView.visibility != View.GONE) {
                countdownView.visibility = View.GONE
            } else if (!reverse && countdownView.visibility != View.VISIBLE) {
                countdownView.visibility = View.VISIBLE
            }
        }
        iconView = countdownView?.findViewById(R.id.countdownIcon)
        secondsView = countdownView?.findViewById(R.id.countdownTextView)
        val reverseTextView1 = view?.findViewById<TextView?>(R.id.countdownReverseTextView)
        if (reverseTextView1 != null) {
            if (reverse && reverseTextView1.visibility != View.VISIBLE) {
                reverseTextView1.visibility = View.VISIBLE
            } else if (!reverse && reverseTextView1.visibility != View.GONE) {
                reverseTextView1.visibility = View.GONE
            }
        }
        reverseTextView = reverseTextView1
        val sendButton1 = view?.findViewById<Button?>(R.id.sendButton)
        sendButton1?.setOnClickListener { onSendClicked() }
        sendButton = sendButton1
        val cancelButton1 = view?.findViewById<Button?>(R.id.cancelButton)
        cancelButton1?.setOnClickListener { dismissDialog() }
        cancelButton = cancelButton1
        val dialog1 = baseDialog.create(activity, null, view, false)
        // Stored before updateTexts runs, because updateTexts sets the title only when dialog is
        // non-null.
        dialog = dialog1 as AlertDialog?
        updateTexts()
        baseDialog.applyWindowFlags()
        baseDialog.show()
        return dialog1
    }

    fun setRemainingSeconds(seconds: Long) {
        remainingSeconds = seconds
    }

    /**
     * Sends nothing itself; it only changes what onDialogClosed does later.
     */
    fun markExpired() {
        expired = true
    }

    fun refreshCountdown() {
        updateCountdown()
    }

    fun refreshTexts() {
        updateTexts()
    }

    /**
     * Called from BaseDialog.onReady. The lock taken here and the listener registered here are
     * given back in onDialogClosed.
     */
    private fun sendEmergencyAlert() {
        SeldezoBaseApplication.getInstance().acquireLock()
        AppServices.getLogger().trackScreen("/SendEmergencyAlert", null)
        val listener = EmergencyEventListener(this)
        SeldezoBaseApplication.addEventListener(listener)
        emergencyListener = listener
    }

    /**
     * The title and the send label depend on reverse. The method ends with updateCountdown so that
     * the countdown part matches too.
     */
    private fun updateTexts() {
        val strings = AppState.getLanguageManager()
        if (dialog != null) {
            dialog?.setTitle(strings.lookupString(
                    if (reverse) "emergency_send_emergency_reverse_alert_title" else "emergency_send_emergency_alert_title"))
        }
        val sendButton = sendButton
        if (sendButton != null) {
            sendButton.text = strings.lookupString(
                    if (reverse) "emergency_send_emergency_confirm" else "emergency_send_emergency_send")
        }
        val cancelButton = cancelButton
        if (cancelButton != null) {
            cancelButton.text = strings.lookupString("button_cancel")
        }
        updateCountdown()
    }

    private fun updateCountdown() {
        if (reverse) {
            val strings = AppState.getLanguageManager()
            // Values below 2, including 0, use time_second_ex. Otherwise %n% is replaced by the
            // locale-formatted count, for example 3, inside time_seconds_ex, and the result is
            // then put into the message at %time%.
            val timeText = if (remainingSeconds < 2)
                strings.lookupString("time_second_ex")
            else
                strings.lookupString("time_seconds_ex").replace("%n%", NumberFormat.getInstance().format(remainingSeconds))
            val template = strings.lookupString("emergency_send_emergency_reverse_alert_message")
            val message = template.replace("%time%", timeText)
            reverseTextView?.text = message
        } else {
            iconView?.let { ivc ->
                // Icons cycle backwards through the five timer frames as the countdown decreases
                val count = 5L
                // Maps the seconds to a frame c. 5 gives 0 (emergency_timer_1), 4 gives 1, 3 gives
                // 2, 2 gives 3 and 1 gives 4 (emergency_timer_5), while 0 or 10 wrap back to 0.
                val index = remainingSeconds % count
                val c = ((count - index) % count).toInt()
                var size = UiUtils.getDimensionPixelSize(R.dimen.emergency_countdown_icon_size)
                val sizeMin = UiUtils.getDimensionPixelSize(R.dimen.emergency_countdown_icon_size_min)
                // The icon never drops below the minimum dimension, and the same size is then
                // written into its layout params.
                if (sizeMin > size) {
                    size = sizeMin
                }
                val drawable = Icons.cache.getDrawableForColor(
                    timerIconKeys[c],
                    if (dark) IconTint.DARK else IconTint.LIGHT,
                    size,
                    ivc.context.resources.getColor(if (dark) R.color.emergency_countdown_light else R.color.emergency_countdown_dark)
                )
                ivc.setImageDrawable(drawable)
                secondsView?.text = remainingSeconds.toString()
                ivc.layoutParams?.apply {
                    width = size
                    height = size
                    ivc.layoutParams = this
                }
            }
        }
    }

    /**
     * sent is set before dismiss so that onDialogClosed, which runs on dismissal, skips cancelling
     * the countdown just activated with SEND.
     */
    private fun onSendClicked() {
        sent = true
        AppState.getClient()?.emergencyManager?.activate(EmergencyTrigger.SEND)
        dialog?.dismiss()
    }

    /**
     * Dismisses without setting sent, so onDialogClosed sends CANCEL unless markExpired was
     * called.
     */
    private fun dismissDialog() {
        dialog?.dismiss()
    }

    /**
     * Clears the views, listener and lock before choosing an outcome. There is no action without a
     * manager or after a send. An expired countdown gets AUTOMATIC_CANCEL only in reverse mode,
     * and any other case gets CANCEL.
     */
    private fun onDialogClosed() {
        dialog = null
        iconView = null
        secondsView = null
        reverseTextView = null
        sendButton = null
        cancelButton = null
        SeldezoBaseApplication.removeEventListener(emergencyListener)
        emergencyListener = null
        SeldezoBaseApplication.getInstance().releaseLock()
        val sender = AppState.getClient()?.emergencyManager
        when {
            sender == null || sent -> return
            expired -> {
                if (reverse) {
                    sender.cancelCountdown(EmergencyTrigger.AUTOMATIC_CANCEL)
                }
            }
            else -> sender.cancelCountdown(EmergencyTrigger.CANCEL)
        }
    }

    companion object {
        /** The send button's action under the name AdminClickListener calls. */
        @JvmStatic
        fun onCountdownClicked(dialog: EmergencyCountdownDialog) = dialog.onSendClicked()

        private val timerIconKeys = arrayOf(
                "emergency_timer_1",
                "emergency_timer_2",
                "emergency_timer_3",
                "emergency_timer_4",
                "emergency_timer_5"
        )
    }
}
