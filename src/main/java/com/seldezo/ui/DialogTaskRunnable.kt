package com.seldezo.ui

// Runs one of several posted tasks, selected by kind, on the given target
internal class DialogTaskRunnable(
    private val target: Any,
    private val kind: Int
) : Runnable {
    /**
     * The target must have the type this kind expects, or the cast throws. Any kind other than 0
     * to 2 runs the application task.
     */
    override fun run() {
        when (kind) {
            0 -> ActivityTransitionTracker.notifyListenersHidden(target as ActivityTransitionTracker)
            1 -> {
                val dialog = target as ViewRefreshTask
                dialog.dismiss()
            }

            2 -> QRCodeDisplayActivity.layoutQrCode(target as QRCodeDisplayActivity)
            else -> SeldezoBaseApplication.runDeferred(target as SeldezoBaseApplication)
        }
    }
}
