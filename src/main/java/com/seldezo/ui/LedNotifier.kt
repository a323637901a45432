/*
 * Shows the indicator state on the notification LED by posting or cancelling one ongoing
 * notification under a fixed id. NONE cancels it, INCOMING and OUTGOING light it steadily green or
 * red, and CONNECTING_TO_SEND flashes red.
 */
package com.seldezo.ui

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import com.seldezo.ui.StatusIndicator.IndicatorState

class LedNotifier(private val appContext: Context) : StatusIndicator() {

    override fun onStateChanged(state: IndicatorState) {
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A fresh Notification is built on each change; a later notify with the same id replaces
        // the earlier one.
        val n = Notification()
        when (state) {
            IndicatorState.NONE -> {
                // In NONE these fields are set but never posted, since only cancel runs.
                n.ledARGB = 0
                n.flags = Notification.FLAG_SHOW_LIGHTS or Notification.FLAG_ONGOING_EVENT
                n.ledOnMS = 0
                n.ledOffMS = 0
                manager.cancel(19790529)
            }

            IndicatorState.INCOMING -> {
                n.ledARGB = Color.GREEN
                n.flags = Notification.FLAG_SHOW_LIGHTS or Notification.FLAG_ONGOING_EVENT
                n.ledOnMS = 1
                n.ledOffMS = 0
                manager.notify(19790529, n)
            }

            IndicatorState.OUTGOING -> {
                n.ledARGB = Color.RED
                n.flags = Notification.FLAG_SHOW_LIGHTS or Notification.FLAG_ONGOING_EVENT
                n.ledOnMS = 1
                n.ledOffMS = 0
                manager.notify(19790529, n)
            }

            IndicatorState.CONNECTING_TO_SEND -> {
                n.ledARGB = Color.RED
                n.flags = Notification.FLAG_SHOW_LIGHTS or Notification.FLAG_ONGOING_EVENT
                // 200 ms on and 200 ms off makes the LED flash, whereas ledOnMS 1 with ledOffMS 0
                // above keeps it lit.
                n.ledOnMS = 200
                n.ledOffMS = 200
                manager.notify(19790529, n)
            }
        }
    }
}
