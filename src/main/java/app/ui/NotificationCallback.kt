package app.ui

import android.graphics.drawable.Drawable

/**
 * Gives the drawable of an icon by its name (DrawableLoader, for the plug-ins).
 */
interface NotificationCallback {
    fun getIcon(iconName: String?): Drawable?
}
