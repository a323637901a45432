/*
 * Runs a UI action chosen by kind: 0 calls HomeTabsPage.onRecentsSettingChanged, 1 dismisses a
 * BaseDialog, and any other value refreshes a MainActivity; target must match kind.
 */
package com.seldezo.ui

class DispatchRunnable4(val target: Any, val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> HomeTabsPage.onRecentsSettingChanged(target as HomeTabsPage)
            1 -> {
                val dialog = target as BaseDialog

                dialog.dismiss()
            }

            else -> (target as MainActivity?)?.refreshUi()
        }
    }
}
