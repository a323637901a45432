package com.seldezo.ui

import android.view.View
import app.history2.BaseItem

internal class SendClickListener(@JvmField val owner: ChatController, @JvmField val item: BaseItem, @JvmField val parentHolder: ActionListAdapter) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Sends the item to the owner's current target, then dismisses the action list.
        owner.itemActions.open(owner.host(), item, true)
        parentHolder.dismiss()
    }
}
