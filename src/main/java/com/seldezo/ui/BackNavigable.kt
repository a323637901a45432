/*
 * Declares a single back-navigation callback, onBack.
 */
package com.seldezo.ui

interface BackNavigable {

    fun onBack()
}
