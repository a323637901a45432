package com.seldezo.ui

/**
 * Callbacks for adding or removing a EventListener item.
 */
interface ItemListener {
    fun onItemAdded(item: EventListener)
    fun onItemRemoved(item: EventListener)
}
