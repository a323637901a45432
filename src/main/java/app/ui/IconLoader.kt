/*
 * Maps a nullable name to a Drawable; the result may be null.
 */
package app.ui

import android.graphics.drawable.Drawable

interface IconLoader {
    fun getIcon(name: String?): Drawable?
}
