/*
 * Drives an LED by broadcasting intents that subclasses supply, with one set for each indicator
 * state. The three steady states stop the blink timer before broadcasting. CONNECTING_TO_SEND
 * starts a BackgroundTimer that calls toggleBlink, which swaps between the blink and incoming
 * intents using the shared blinking flag.
 */
package com.seldezo.ui

import android.content.Context
import android.content.Intent
import timer.BackgroundTimer

abstract class LedStatusIndicator(private val appContext: Context) : StatusIndicator() {

    /**
     * Blinker timer.
     */
    private val blinker = BackgroundTimer()

    /**
     * Current LED state.
     */
    private var blinking = false

    abstract fun getIdleIntent(): Intent

    abstract fun getIncomingIntent(): Intent

    abstract fun getOutgoingIntent(): Intent

    abstract fun getBlinkIntent(): Intent

    /**
     * This method is final, so subclasses only provide intents. Each broadcast is wrapped so that
     * a failing send is ignored and not thrown to the caller.
     */
    final override fun onStateChanged(state: IndicatorState) {
        when (state) {
            IndicatorState.NONE -> {
                blinker.stop()
                blinking = false

                try {
                    appContext.sendBroadcast(getIdleIntent())
                    appContext.sendBroadcast(getIncomingIntent())
                } catch (ignore: Throwable) {
                }
            }

            IndicatorState.INCOMING -> {
                blinking = false
                blinker.stop()

                try {
                    appContext.sendBroadcast(getIncomingIntent())
                    appContext.sendBroadcast(getOutgoingIntent())
                } catch (ignore: Throwable) {
                }
            }

            IndicatorState.OUTGOING -> {
                blinking = false
                blinker.stop()

                try {
                    appContext.sendBroadcast(getIdleIntent())
                    appContext.sendBroadcast(getBlinkIntent())
                } catch (ignore: Throwable) {
                }
            }

            IndicatorState.CONNECTING_TO_SEND -> {
                // Set to true to match the blink intent sent just below, so the first toggle makes
                // it false and sends the incoming intent, and the next toggle sends blink again.
                blinking = true

                try {
                    appContext.sendBroadcast(getBlinkIntent())
                } catch (ignore: Throwable) {
                }

                // Checked so that repeated CONNECTING_TO_SEND reports don't schedule a second
                // toggle while the timer is running.
                if (!blinker.isRunning) {
                    blinker.schedule(200L, { toggleBlink() }, "LED blinker")
                }
            }
        }
    }

    private fun toggleBlink() {
        blinking = !blinking
        try {
            if (blinking) {
                appContext.sendBroadcast(getBlinkIntent())
            } else {
                appContext.sendBroadcast(getIncomingIntent())
            }
        } catch (ignore: Throwable) {
        }
    }

    /**
     * Gives static access to the private toggle for code that holds only the indicator.
     */
    companion object {
        // The same toggle as a task posted with the indicator (ActivityTask).
        @JvmStatic
        fun toggleBlink(indicator: LedStatusIndicator) = indicator.toggleBlink()
    }
}
