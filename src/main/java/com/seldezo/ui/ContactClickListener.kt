package com.seldezo.ui

import android.view.View
import app.history2.BaseItem

internal class ContactClickListener(val owner: ChatController, val contact: BaseItem, val parent: ActionListAdapter) :
    View.OnClickListener {
        override fun onClick(view: View?) {
            // Votes the item down in the owner's contact, then dismisses the list holding
            // this row.
            owner.contactsHelper.onHistoryScrolled(owner.getChannel(), contact, false)
            parent.dismiss()
        }
    }
