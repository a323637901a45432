/*
 * Receives a view's new width and height after a size change.
 */
package view.events

import android.view.View

interface SizeListener {
    fun onSizeChanged(view: View?, width: Int, height: Int)
}
