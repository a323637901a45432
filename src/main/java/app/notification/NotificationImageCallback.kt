/*
 * Callback contract for attaching loaded FileNode images to a NotificationCompat.Builder and for
 * signalling that image handling has finished.
 */
package app.notification

import androidx.core.app.NotificationCompat
import app.icons.FileNode

interface NotificationImageCallback {

    fun applyImages(builder: NotificationCompat.Builder, images: List<FileNode>)

    fun onImagesDone()
}
