/*
 * Abstract list item that carries a history button mode, which is NONE until setMode runs, plus a
 * matches check that subclasses define.
 */
package com.seldezo.ui

import android.view.View
import app.history4.HistoryButtonType

open abstract class ModeListItem : ContactTileBinder(), ItemListAdapter.ListItem {

    abstract fun matches(other: ModeListItem?): Boolean

    open fun setMode(mode: HistoryButtonType, view: View?) {
        this.mode = mode
    }

    protected var mode: HistoryButtonType = HistoryButtonType.NONE
        private set
}
