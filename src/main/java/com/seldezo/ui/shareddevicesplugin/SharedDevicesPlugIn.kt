/*
 * Adds shift handling to the host app. initialize starts a MessageMonitor over
 * DefaultShiftRepository and a ShiftCanceler, resets shifts after a detected reboot, and
 * subscribes to two event codes and to status updates. Status updates set hasActiveShift. Start
 * requests and hide both lead to startShiftIfNeeded, which opens the start-shift screen only when
 * shifts are enabled, not ready, not already shown and a shift is active. The menu side swaps
 * sign-out for an end-shift item and puts a confirmation in front of end-shift and exit.
 * initialize must run first, because environment stays null until then; stop undoes its
 * subscriptions.
 */
package com.seldezo.ui.shareddevicesplugin

import account.DefaultShiftRepository
import account.MessageMonitor
import analytics.AuthEvent
import android.content.Intent
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import app.ui.AppGlobals
import scope.ApplicationScope
import com.ibnux.banten.R
import com.seldezo.plugins.BackAction
import com.seldezo.plugins.PlugInActivityRequest
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.ui.BaseDialog
import com.seldezo.ui.UiUtils
import com.seldezo.ui.SeldezoActivity
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import app.dialogs.MenuHandler
import app.dialogs.Plugin

class SharedDevicesPlugIn : Plugin, MenuHandler {

    override fun show() {}

    /**
     * Leaving the plug-in's screen is one of the triggers that may open the start-shift screen.
     */
    override fun hide() {
        startShiftIfNeeded()
    }

    override val launchIntent: Intent? = null

    override fun initialize(environment: PlugInEnvironment, onComplete: () -> Unit) {
        environment.logger.warn("(SharedDevicesPlugIn) Starting")
        this.environment = environment
        SharedDevicesPlugInHolder.attach(this, environment)
        val shifts = DefaultShiftRepository
        val shiftHelper = MessageMonitor(shifts, environment.settings)
        shiftHelper.start()
        this.shiftHelper = shiftHelper
        val canceler = ShiftCanceler(environment)
        canceler.start()
        this.canceler = canceler
        // elapsedRealtime restarts from zero at boot, so an uptime at or below the one saved at
        // shift start means the device restarted: saved 50000 ms and now 12000 ms leads to a
        // reset.
        if (environment.settings.endShiftOnAppExitEntry().value && SystemClock.elapsedRealtime() <= environment.settings.getLong("shiftStartDeviceUpTime")) {
            environment.logger.warn("(SharedDevicesPlugIn) Detected device restart")
            shifts.reset()
        }
        environment.events.subscribeCode(174) { onStartShiftRequested(this) }.addTo(disposables)
        // Code 168 is also what ShiftCanceler.runNonvisualCue submits when its loop ends, so that
        // path records a CHARGE event before the start check.
        ApplicationScope.subscribeCode(168) { DefaultShiftRepository.trackEvent(AuthEvent.TriggerSource.CHARGE) { onStartShiftRequested(this) } }.addTo(disposables)
        // Each status value updates hasActiveShift, which startShiftIfNeeded requires to be true.
        environment.statusEvents.asObservable().subscribe { onShiftCountChanged(this, it) }.addTo(disposables)
        onComplete()
    }

    /**
     * Nothing changes on an empty menu or when shifts are disabled.
     */
    override fun prepareMenu(menu: Menu) {
        if (menu.size() > 0 && DefaultShiftRepository.observeEnabled().value) {
            val itemCount = menu.size()
            var added = false
            // The index is passed as the menu order value; 100 is used when neither sign-out nor
            // exit is found.
            var menuExitPosition = 100 // used when no exit item is found
            for (i in 0 until itemCount) {
                val item = menu.getItem(i)
                if (item.itemId == R.id.menu_sign_out) {
                    addEndShiftItem(menu, i)
                    added = true
                } else if (item.itemId == R.id.menu_exit) {
                    menuExitPosition = i
                }
            }
            // Sign-out is removed after the scan, so end-shift takes its order value. With
            // sign-out at 1 and exit at 2, end-shift gets order 1; with only exit at 2 it gets
            // order 2.
            menu.removeItem(R.id.menu_sign_out)
            if (!added) {
                addEndShiftItem(menu, menuExitPosition)
            }
        }
    }

    /**
     * Returns true only for items this plug-in handled, so the host treats the rest as not
     * handled.
     */
    override fun onMenuItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_end_shift -> {
                // A ready repository gets a confirmation before the BUTTON event; otherwise the
                // event and start check run at once.
                if (DefaultShiftRepository.isReady()) {
                    showEndShiftConfirmation {
                        DefaultShiftRepository.trackEvent(AuthEvent.TriggerSource.BUTTON) { onStartShiftRequested(this) }
                    }
                } else {
                    DefaultShiftRepository.trackEvent(AuthEvent.TriggerSource.BUTTON) { onStartShiftRequested(this) }
                }
                return true
            }
            R.id.menu_exit -> {
                // Exit is handled here only when the repository is ready; otherwise it falls
                // through to false and is left to the host.
                if (DefaultShiftRepository.isReady()) {
                    // A missing environment counts as the setting being off, so exit happens
                    // without confirmation.
                    val shiftOnRestart = environment?.settings?.endShiftOnAppExitEntry()?.value ?: false

                    if (shiftOnRestart) {
                        showEndShiftConfirmation {
                            AppGlobals.uiManager.exit()
                        }
                    }
                    else {
                        AppGlobals.uiManager.exit()
                    }

                    return true
                }
            }
        }

        return false
    }

    override fun stop() {
        shiftHelper?.stop()
        canceler?.stop()
        // clear disposes the current subscriptions but leaves the CompositeDisposable usable for a
        // later initialize.
        disposables.clear()
    }

    private var environment: PlugInEnvironment? = null
    private var shiftHelper: MessageMonitor? = null
    private var canceler: ShiftCanceler? = null

    private val disposables = CompositeDisposable()
    /**
     * Stays false until a status greater than zero arrives, which blocks the start-shift screen.
     */
    private var hasActiveShift: Boolean = false

    private fun addEndShiftItem(menu: Menu, index: Int) {
        // The wording depends on readiness: "start_shift_end_shift" when ready, "menu_sign_out"
        // otherwise.
        val title = environment?.strings?.lookupString(if (DefaultShiftRepository.isReady()) "start_shift_end_shift" else "menu_sign_out")
        menu.add(0, R.id.menu_end_shift, index, title)
    }

    private fun showEndShiftConfirmation(positive: () -> Unit) {
        val title = environment?.strings?.lookupString("confirm_end_shift_title")
        val message = environment?.strings?.lookupString("confirm_end_shift_message")
        val positiveButtonText = environment?.strings?.lookupString("confirm_end_shift_now")
        val negativeButtonText = environment?.strings?.lookupString("button_cancel")

        // With no visible activity nothing is shown, so the positive action never runs.
        val activity = SeldezoActivity.getVisibleActivity() ?: return

        val dialog = BaseDialog(true, true)
        dialog.setMessage(message)
        dialog.create(activity, title, null, false)
        // Only the positive button runs the action; the negative button just dismisses.
        dialog.addPositiveButton(positiveButtonText, PositiveActionOnClickListener(positive))
        dialog.addNegativeButton(negativeButtonText, null, DismissDialogOnClickListener(dialog))
        dialog.show()
        UiUtils.markDialogTagged(dialog.getDialog())
    }

    private fun startShiftIfNeeded() {
        val shifts = DefaultShiftRepository
        if (!shifts.observeEnabled().value) {
            return
        }
        if (shifts.isReady()) {
            return
        }
        // A live StartShiftViewModel instance means the screen is already open, so it is not
        // opened a second time.
        if (StartShiftViewModel.instanceCount > 0 || !hasActiveShift) {
            return
        }
        // Saved before launching, so the reboot check in initialize compares against the moment
        // this screen was opened.
        environment?.settings?.putLong("shiftStartDeviceUpTime", SystemClock.elapsedRealtime())
        val request = PlugInActivityRequest(StartShiftViewModel::class.java, flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        request.layout = R.layout.activity_start_shift
        request.backAction = BackAction.FINISH_TASK
        environment?.logger?.warn("(SharedDevicesPlugIn) Showing the start shift screen")
        environment?.activityHandler?.startPlugInActivity(request)
    }

    companion object {
        @JvmStatic
        fun onShiftCountChanged(plugIn: SharedDevicesPlugIn, status: Int) {
            // Any positive status counts as an active shift: 3 gives true, while 0 or -1 gives
            // false.
            plugIn.hasActiveShift = status > 0
        }

        @JvmStatic
        internal fun onStartShiftRequested(plugIn: SharedDevicesPlugIn) {
            plugIn.startShiftIfNeeded()
        }
    }
}
