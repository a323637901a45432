/*
 * Watches whether any push-to-talk channel is active, and when it drops, stops the PTT controller
 * and refreshes the chat UI. Also plays one-shot vibration patterns.
 */
package com.seldezo.ui

import android.content.Context
import android.os.Vibrator
import androidx.annotation.MainThread
import chat.ChatUiProvider
import app.core2.AppState
import app.chat.Log2

object Haptics {
    /**
     * Patterns alternate delay and vibrate durations in milliseconds, starting with a 0 ms delay.
     * The long pattern gives four 100 ms pulses 300 ms apart, the short one four 150 ms pulses 100
     * ms apart.
     */
    private val longPattern = longArrayOf(0, 100, 300, 100, 300, 100, 300, 100)
    private val shortPattern = longArrayOf(0, 150, 100, 150, 100, 150, 100, 150)

    /**
     * Null until the first update records a baseline.
     */
    private var lastState: Boolean? = null

    @MainThread
    fun updateState() {
        val last = lastState

        val pttState = Log2.getPttState()

        val ptt = pttState.isPttConnected() && !pttState.isPttSuspended()
        // True if either regular or demand PTT is connected and not suspended.
        val state = ptt || pttState.isDemandPttConnected() && !pttState.isDemandPttSuspended()
        if (last == null) {
            lastState = state
            return
        }

        // Only a change from true to false acts. A change to true just updates lastState.
        if (!state && last != state) {
            AppState.getPttController()?.stop()
            val chatUi = ChatUiProvider.getChatUi()
            chatUi?.refresh()
        }

        lastState = state
    }

    private fun vibratePattern(ls: LongArray) {
        val v = SeldezoBaseApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        try {
            // A repeat index of -1 plays the pattern once; any error from the vibrator is
            // swallowed.
            v.vibrate(ls, -1)
        }
        catch (e: Throwable) {
        }
    }

    @JvmStatic
    fun vibrateTick() {
        val duration:Long = 100
        val v = SeldezoBaseApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        try {
            v.vibrate(duration)
        }
        catch (e: Throwable) {
        }
    }

    @JvmStatic
    fun vibrateDouble() {
        vibratePattern(shortPattern)
    }
    @JvmStatic
    fun vibrateError() {
        vibratePattern(longPattern)
    }
}
