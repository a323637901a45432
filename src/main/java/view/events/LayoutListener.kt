/*
 * Receives a view's new layout bounds as left, top, right and bottom.
 */
package view.events

import android.view.View

interface LayoutListener {
    fun onLayoutChanged(view: View?, left: Int, top: Int, right: Int, bottom: Int)
}
