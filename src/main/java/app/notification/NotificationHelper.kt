package app.notification

import androidx.core.app.NotificationCompat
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
}
