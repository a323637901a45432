package com.seldezo.ui

import android.Manifest
import app.ui.AccountSetObserver

/**
 * Result of the storage permission asked for from the history panel's empty-list link: once it is
 * granted, the history is loaded again.
 */
internal class RequestCallback(private val owner: ChatController) : AccountSetObserver {
    override fun onChanged(oldAccounts: Set<String>, newAccounts: Set<String>) {
        // The activity hands the granted permissions first and the denied ones second.
        if (oldAccounts.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            owner.reload()
        }
    }
}
