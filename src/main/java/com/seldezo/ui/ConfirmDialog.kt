/*
 * Dialog bound to an EmergencyExitDialog owner: onReady reports the showing to the owner, and
 * onDismissed runs the callback if one is set, then clears the owner's views.
 */
package com.seldezo.ui

class ConfirmDialog
    : BaseDialog {
    private val owner: EmergencyExitDialog
    private val callback: (() -> Unit)?

    @Override
    override fun onDismissed() {
        val callback = this.callback
        if (callback != null) {
            callback.invoke()
        }
        EmergencyExitDialog.clearViews(this.owner)
    }

    @Override
    override fun onReady() {
        EmergencyExitDialog.onShown(this.owner)
    }

    internal constructor(owner: EmergencyExitDialog) : super(false, true) {
        this.owner = owner
        this.callback = null
    }
}
