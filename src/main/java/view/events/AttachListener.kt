/*
 * Receives a view's attach and detach events; the view may be null.
 */
package view.events

import android.view.View

interface AttachListener {
    fun onViewAttached(view: View?)
    fun onViewDetached(view: View?)
}
