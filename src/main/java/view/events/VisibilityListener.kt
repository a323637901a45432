/*
 * Notified when a view's visibility changes; only the possibly null view is passed.
 */
package view.events

import android.view.View

interface VisibilityListener {
    fun onVisibilityChanged(view: View?)
}
