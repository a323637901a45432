package com.seldezo.ui

/**
 * Callbacks for list start, stop and refresh, and for items being added or removed.
 */
interface ItemListener2 {
    fun onStart()
    fun onItemAdded(item: ListCallback)
    fun onRefresh()
    fun onItemRemoved(item: ListCallback)
    fun onStop()
    fun isActive(): Boolean
}
