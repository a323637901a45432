/*
 * Forwards events to an EmergencyCountdownDialog. close2 refreshes its texts. showItem first runs
 * the base handling and then acts on two codes: code 72 dismisses the dialog when there is no
 * client or its session is not active. Code 151 feeds the remaining delay into the countdown.
 */
package com.seldezo.ui

import app.core2.AppState
import app.request.DelayEvent
import events.Event

internal class EmergencyEventListener(private val controller: EmergencyCountdownDialog) : EventListener {

    override fun close2() {
        controller.refreshTexts()
    }

    override fun showItem(e: Event) {
        super.showItem(e)
        when (e.code) {
            72 -> {
                // Close unless the client is present and its session is active.
                val client = AppState.getClient()
                if (client == null || !client.isSessionActive()) {
                    controller.getDialog()?.let { it.dismiss() }
                }
            }
            151 -> {
                // Update the countdown and close once it has run out.
                val delayEvent = e as? DelayEvent ?: return
                val delay = delayEvent.delay
                controller.setRemainingSeconds(delay)
                controller.refreshCountdown()
                // The countdown is updated before this check, so the last value is shown before
                // the dialog is marked expired and dismissed. For example, a delay of 0 or less
                // shows, expires and closes.
                if (delay <= 0) {
                    controller.markExpired()
                    controller.getDialog()?.let { it.dismiss() }
                }
            }
        }
    }
}
