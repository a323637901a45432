/*
 * Sets the repeat schedule for notification alerts and starts them. Only type 2 repeats, with an
 * interval and a count read from config. The forChannel flag selects the channel entries or the
 * call entries. play runs a NotificationAlertTask as a power-manager operation.
 */
package app.notification

import app.core2.AppState
import soundtimer.SoundTimers

class NotificationAlertPolicy : SoundTimers() {

    override fun getDuration(type: Int, forChannel: Boolean): Long {
        if (type != 2) return 0

        val config = AppState.getConfig()
        val seconds = if (forChannel) config.channelAlertRepeatIntervalEntry().value else config.callAlertRepeatIntervalEntry().value
        // Example: 5 seconds gives 5000 ms, which is raised to 10000; 300 seconds gives 300000 ms,
        // which is lowered to 120000.
        val millis = seconds.toLong() * 1000
        return millis.coerceAtLeast(10000).coerceAtMost(120000)
    }

    override fun getCount(type: Int, forChannel: Boolean): Int {
        if (type != 2) return 1
        val config = AppState.getConfig()
        val count = if (forChannel) config.maxChannelAlertRepeatsEntry().value else config.maxAlertRepeatsEntry().value
        return when {
            // A configured count of zero or less means repeat without limit.
            count < 1 -> Int.MAX_VALUE
            else -> count
        }
    }

    override fun play(item: NotificationItem, isChannel: Boolean) {
        // Without session state nothing is played.
        val player = AppState.getSessionState() ?: return
        val factory = AppState.getPowerManagerFactory()
        val powerManager = factory.get()
        // isChannel becomes the task's useSpeaker flag.
        powerManager.runOperation(NotificationAlertTask(item, player, isChannel, this), "message notification alert")
    }

}
