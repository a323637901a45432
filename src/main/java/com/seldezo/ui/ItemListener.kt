package com.seldezo.ui

/**
 * Callbacks for adding or removing a MenuViewCallbacks item.
 */
interface ItemListener {
    fun onItemAdded(item: MenuViewCallbacks)
    fun onItemRemoved(item: MenuViewCallbacks)
}
