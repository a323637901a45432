/*
 * Returns the call row to idle: the elapsed time since the first timestamp, not sending, and zero
 * progress.
 */
package app.dispatch

import app.core.ServerClock

class TimeRefreshRunnable( val owner: CallInfoViewModel) : Runnable{

    override fun run() {
        val time = owner.call.firstTimestamp
        owner.timeData.setValue(
            owner.environment.eventBus.formatTimestamp(
                ServerClock.getDeviceTime() - time
            )
        )
        owner.sendingData.setValue(false)
        owner.progressData.setValue(0)
    }
}
