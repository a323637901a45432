/*
 * Declares a pair of callbacks, one for showing and one for hiding.
 */
package com.seldezo.ui

interface ListCallback {
    fun onShow()
    fun onHide()
}
