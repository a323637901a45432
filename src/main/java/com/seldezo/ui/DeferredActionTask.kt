/*
 * A dialog that clears its ChatController each time it is dismissed.
 */
package com.seldezo.ui

class DeferredActionTask(private val owner: ChatController) : BaseDialog(true, true) {
    override fun onDismissed() {
        owner.clear()
    }
}
