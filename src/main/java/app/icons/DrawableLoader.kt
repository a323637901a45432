/*
 * Answers the notification callback's icon request through the shared Icons resolver, with the
 * default tint.
 */
package app.icons

import android.graphics.drawable.Drawable

import app.ui.NotificationCallback

class DrawableLoader : NotificationCallback {

    override fun getIcon(iconName: String?): Drawable? {
        return Icons.cache.getDrawable(iconName)
    }
}
