package app.dialogs

import android.app.Activity
import app.counter.CountSource

interface NotificationFactory : CountSource {
    fun createForActivity(context: Activity): Notification2
    /**
     * playSound picks the channel: true uses the call alert channel, false the status channel.
     */
    fun createWithSound(playSound: Boolean): Notification2
    fun findNotification(id: String): Notification2?
    /** The same look-up, as the dialog activity calls it. */
    fun find(id: String): Notification2? = findNotification(id)
}
