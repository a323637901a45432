package com.seldezo.ui

/**
 * Receives tab selection, deselection, reselection and scroll events by index.
 */
interface TabListener {
    fun onTabSelected(index: Int)
    fun onTabUnselected(index: Int)
    fun onTabReselected(index: Int)
    fun onTabScrolled(index: Int)
}
