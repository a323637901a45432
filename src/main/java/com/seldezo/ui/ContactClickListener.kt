package com.seldezo.ui

import android.view.View
import app.history2.BaseItem

internal class ContactClickListener(val owner: ChatController, val contact: BaseItem, val parent: ActionListAdapter) :
    View.OnClickListener {
        override fun onClick(view: View?) {
            // Opens the contact through the owner's item actions, then dismisses the list holding
            // this row.
            owner.itemActions.open(owner.host(), contact, false)
            parent.dismiss()
        }
    }
