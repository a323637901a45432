package com.seldezo.ui

import android.view.View
import app.history2.BaseItem

internal class SendClickListener(@JvmField val owner: ChatController, @JvmField val item: BaseItem, @JvmField val parentHolder: ActionListAdapter) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Votes the item up in the owner's contact, then dismisses the action list.
        owner.contactsHelper.onHistoryScrolled(owner.getChannel(), item, true)
        parentHolder.dismiss()
    }
}
