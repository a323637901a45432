package com.seldezo.ui

import android.view.View

/**
 * Interface for handling layout changes.
 */
interface LayoutChangeListener {
    /**
     * view is nullable, so implementations cannot rely on having the view.
     */
    fun onLayoutChanged(view: View?, id: Int, left: Int, top: Int, right: Int, bottom: Int)
}
