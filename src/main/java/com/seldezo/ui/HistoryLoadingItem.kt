/*
 * A disabled history-list row that shows a loading layout. It reuses the view it is given or
 * inflates history_loading. It reports view type 4 and counts any other HistoryLoadingItem as a
 * match.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.history4.HistoryActions
import com.ibnux.banten.R

class HistoryLoadingItem(
    private val callback: HistoryActions?
) : ModeListItem() {

    @SuppressLint("InflateParams")
    override fun createView(view: View?, parent: ViewGroup?): View? {
        // The parent's context is preferred. Without a parent, the context comes from the reused
        // view.
        val context: Context? = if (parent == null) {
            view?.context
        } else {
            parent.context
        }
        var result = view
        if (result == null && context != null) {
            result = LayoutInflater.from(context)?.inflate(R.layout.history_loading, null)
        }
        // onClose fires on every createView call, including when the view is reused or when null
        // is returned for lack of a context.
        callback?.onClose()
        return result
    }

    override fun getViewType(): Int {
        return 4
    }

    override fun matches(other: ModeListItem?): Boolean {
        return other is HistoryLoadingItem
    }

    override fun isEnabled(): Boolean {
        return false
    }
}
