/*
 * A no-argument function that calls refreshProfile on the given activity.
 */
package com.seldezo.ui

internal class MeshProfileRefreshAction(private val activity: MeshBaseProfileActivity<*>)
    : Function0<Unit> {

    override fun invoke() {
        activity.refreshProfile()
    }
}
