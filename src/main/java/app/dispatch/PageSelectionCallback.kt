/*
 * On each page selection, passes the new position to the host's current model through
 * select(position, false). It does nothing when the host has no model.
 */
package app.dispatch

import androidx.viewpager2.widget.ViewPager2

class PageSelectionCallback internal constructor(private val host: DispatchQueueView) :
    ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        val m: DispatchCallViewModel? = this.host.getCurrentModel()
        m?.select(position, false)
    }
}
