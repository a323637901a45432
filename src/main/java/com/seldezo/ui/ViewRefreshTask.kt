/*
 * When the dialog is dismissed, passes its payload to owner.updateVisibility.
 */
package com.seldezo.ui

class ViewRefreshTask(private val owner: ChatController) : ProgressDialogHelper() {
    override fun onDismissed() {
        owner.updateVisibility(payload)
    }
}
