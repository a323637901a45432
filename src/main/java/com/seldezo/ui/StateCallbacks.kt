/*
 * Declares two no-argument callbacks, one for an update and one for a clear.
 */
package com.seldezo.ui

interface StateCallbacks {
    fun onUpdate()
    fun onClear()
}
