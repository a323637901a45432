/*
 * Event listener that, on showContent, asks EmergencyExitDialog to refresh the texts of the dialog
 * it holds.
 */
package com.seldezo.ui

class HostStateForwarder
    : EventListener {
    private val host: EmergencyExitDialog

    override fun showContent() {
        EmergencyExitDialog.refreshTexts(this.host)
    }

    internal constructor(host: EmergencyExitDialog) : super() {
        this.host = host
    }
}
