/*
 * Serves as a callback that ignores the view model it receives. It detaches the owner's header,
 * resets its view, and refills the list from the adapter's current items at the saved scroll
 * position.
 */
package com.seldezo.ui

import app.history4.HistoryDetailsViewModel

internal class ListRefreshAction(private val owner: ChatController) : (HistoryDetailsViewModel) -> Unit {
    override fun invoke(viewModel: HistoryDetailsViewModel) {
        owner.listView?.removeHeader(owner.headerLayout)
        owner.resetView()
        val adapter = AdapterUtils.getAdapterOf(owner.listView)
        // Nothing is repopulated when the list, its adapter or its item list is null.
        adapter?.getItems()?.let {
            owner.populate(
                closeItemId = 0,
                closeItemType = null,
                items = it,
                savedPosition = owner.savedPosition,
                savedTop = owner.savedTop
            )
        }
    }
}
