package com.seldezo.ui.shareddevicesplugin

import app.chat.AppServices
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.core2.AppState
import scope.ApplicationScope
import events.Event
import app.util2.DelegatingViewFactory

import com.ibnux.banten.R
import com.seldezo.ui.BaseDialog
import com.seldezo.ui.Refreshable
import com.seldezo.ui.UiUtils
import com.seldezo.ui.SeldezoActivityBase
import com.seldezo.ui.SeldezoBaseApplication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

class ShiftCountdownActivity : SeldezoActivityBase(), Refreshable {
    private var dialogView: View? = null
    private val disconnectReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        public override fun onReceive(context: Context, intent: Intent) {
            stopCountdown()
        }
    }
    private var scope: CoroutineScope? = null
    private var countdownJob: Job? = null

    @SuppressLint("InflateParams")
    @TargetApi(Build.VERSION_CODES.O_MR1)
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate for it to take effect on the window.
        setNightMode(AppState.getConfig().booleanEntryAlias().value)
        setTheme(if (isNightMode()) R.style.Invisible_White else R.style.Invisible_Black)
        super.onCreate(savedInstanceState)
        val app = SeldezoBaseApplication.getInstance()
        // Paired with releaseUi in onDestroy.
        app.acquireUi()
        applyWindowFlags(true, true, true)
        var filter = IntentFilter()
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED)
        // Unplugging power stops the countdown and closes the dialog. The receiver is unregistered
        // in onDestroy.
        registerReceiver(disconnectReceiver, filter)
        dialogView = DelegatingViewFactory.inflateSimpleView(this, AppState.getLanguageManager(), R.layout.dialog_end_shift, null, false)
        val drawable = ContextCompat.getDrawable(this, R.mipmap.ic_launcher)
        val logo = dialogView?.findViewById<ImageView>(R.id.logo)
        logo?.setImageDrawable(drawable)
        // Two-digit format, for example 10 shows as "10" and 7 as "07".
        var counter = AppState.getLanguageManager().formatSeconds(10, "%02d")
        val countdown = dialogView?.findViewById<TextView>(R.id.countdown)
        countdown?.setText(counter)
        scope?.cancel()
        var scope = MainScope()
        this.scope = scope
        val done = dialogView?.findViewById<Button>(R.id.cancel)
        done?.setOnClickListener {
            countdownJob?.cancel(null)
            getCurrentDialog()?.dismiss()
        }
        val tempJob = countdownJob
        if (tempJob != null) {
            tempJob.cancel(null)
        }
        val localScope = scope
        countdownJob = null
        if (localScope != null) {
            var job: Job? =
                localScope.launch {
                    var i = 0
                    try {
                        // i runs from 0 to 10, showing 10 down to 00. With eleven one-second
                        // delays, the countdown lasts about 11 seconds.
                        while (i <= 10) {
                            if (countdownJob == null) break
                            if (!countdownJob!!.isActive) break
                            counter = AppState.getLanguageManager().formatSeconds((10 - i), "%02d")
                            countdown?.setText(counter)
                            yield()
                            delay(1000)
                            yield()
                            i++
                        }
                        // Reached only when the loop ends without cancellation. A cancel throws
                        // out of delay or yield and skips this event.
                        ApplicationScope.submit(Event(168))
                    } finally {
                        // Runs on every exit, including cancel. Dismissing the dialog finishes the
                        // activity.
                        getCurrentDialog()?.dismiss()
                    }
                }
            countdownJob = job
        }
        // Unlocks the screen before the dialog is shown.
        UiUtils.unlockScreen("emergency")
        showDialog()
    }

    override fun onDestroy() {
        scope?.cancel()
        scope = null
        super.onDestroy()
        dismissDialogs()
        dialogView = null
        setCurrentDialog(null)
        // Matches registerReceiver in onCreate.
        unregisterReceiver(disconnectReceiver)
        val app = SeldezoBaseApplication.getInstance()
        app.releaseUi()
    }

    override fun onResume() {
        super.onResume()
        AppServices.getLogger().trackScreen("/ShiftCountdownUI", null)
    }

    public override fun onStop() {
        super.onStop()
    }

    override fun onLoaded() {
        DelegatingViewFactory.applyLanguage(dialogView, AppState.getLanguageManager())
    }

    public override fun refresh() {
        // A refresh closes the screen instead of redrawing it.
        finish()
    }

    override fun dismissCurrentDialog() {
        getCurrentDialog()?.dismiss()
        setCurrentDialog(null)
    }

    @SuppressLint("InflateParams")
    private fun showDialog() {
        if (isFinishing) {
            return
        }
        if (getCurrentDialog() == null) {
            getCurrentDialog()?.dismiss()
            setCurrentDialog(null)
            // Every dismissal, whether by button, countdown end or power loss, clears the dialog
            // and finishes the activity.
            var dialog = object : BaseDialog(false, true) {
                public override fun onDismissed() {
                    clearDialog()
                    finish()
                }
            }
            setCurrentDialog(dialog.create(this, "", dialogView, true))
            dialog.applyWindowFlags()
            var active = getCurrentDialog()
            if (active != null) {
                active.show()
            } else {
                // Without an attached dialog, the activity finishes rather than staying open with
                // its invisible theme.
                finish()
            }
        }
    }

    private fun clearDialog() {
        setCurrentDialog(null)
    }

    private fun stopCountdown() {
        countdownJob?.cancel()
        getCurrentDialog()?.dismiss()
    }
}
