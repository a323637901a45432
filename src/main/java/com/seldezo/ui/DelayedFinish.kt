/*
 * Runnable that ends an activity as kind selects: 0 finishes it, 1 calls
 * FilePickActivity.callSuperFinish, and any other value posts an ObjectActionRunnable to the UI
 * runner; an activity of the wrong class for the kind throws ClassCastException.
 */
package com.seldezo.ui

import app.core2.AppState

class DelayedFinish
    : Runnable {
    private val activity: SeldezoActivityBase
    private val kind: Int

    override fun run() {
        when (this.kind) {
            0 -> (this.activity as AddPttButtonActivity).finish()
            1 -> FilePickActivity.callSuperFinish(this.activity as FilePickActivity)
            else -> {
                AppState.getUiRunner().post(ObjectActionRunnable(activity as ReportProblemActivity, 2))
            }
        }
    }

    constructor(activity: SeldezoActivityBase, kind: Int) : super() {
        this.activity = activity
        this.kind = kind
    }
}
