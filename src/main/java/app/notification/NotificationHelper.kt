package app.notification

import android.app.Notification
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.chat.SettingsStore
import app.icons.FileNode

/**
 * Base of the app's status notification drawn from a NotificationSource: refresh() reads the
 * source into fields and populateBuilder() writes them into a builder. Each image added to the
 * list carries one reference, released by whoever posts the notification.
 */
abstract class NotificationHelper(protected val source: NotificationSource) {

    /**
     * Colour of the small icon and accents.
     */
    protected var accentColor = 0

    /**
     * Small icon resource.
     */
    protected var iconResource = 0

    /**
     * True while the expanded notification, which shows the active contact, is on.
     */
    protected val isActive: Boolean
        get() = (source.getNotificationHelper() as SettingsStore).expandedNotificationEntry().value

    abstract fun refresh()

    open fun populateBuilder(builder: NotificationCompat.Builder, images: MutableList<FileNode>) {
        builder.setSmallIcon(iconResource)
            .setColor(accentColor)
            .setOngoing(true)
            .setContentIntent(source.getContentIntent())
    }

    /**
     * Reads the source and builds the notification; the images it holds are released once built.
     */
    open fun createNotification(): Notification? {
        refresh()
        val images = mutableListOf<FileNode>()
        val builder = NotificationCompat.Builder(source.getContext(), CHANNEL_ID)
        populateBuilder(builder, images)
        val notification = builder.build()
        images.forEach { it.release() }
        return notification
    }

    /**
     * Posts the notification again in place of the service's status notification.
     */
    fun update() {
        val notification = createNotification() ?: return
        NotificationManagerCompat.from(source.getContext()).notify(NOTIFICATION_ID, notification)
    }

    open fun onStop() {
        NotificationManagerCompat.from(source.getContext()).cancel(NOTIFICATION_ID)
    }

    open fun onRelease() {
    }

    companion object {
        /**
         * The id and channel of the service's status notification (Svc).
         */
        const val NOTIFICATION_ID = 1
        const val CHANNEL_ID = "status"
    }
}
