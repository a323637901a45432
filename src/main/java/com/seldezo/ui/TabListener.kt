package com.seldezo.ui

/**
 * Receives the page changes of a [ViewFlipper] by index: shown and hidden as the switch starts,
 * enabled and disabled once the new page is displayed.
 */
interface TabListener {
    fun onShow(index: Int)
    fun onHide(index: Int)
    fun onEnable(index: Int)
    fun onDisable(index: Int)
}
