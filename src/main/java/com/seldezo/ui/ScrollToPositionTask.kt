/*
 * Runnable that smoothly scrolls a ListViewEx to a fixed position.
 */
package com.seldezo.ui

class ScrollToPositionTask(val listView: ListViewEx, val position: Int) : Runnable {
    override fun run() {
        listView.smoothScrollToItem(position)
    }
}
