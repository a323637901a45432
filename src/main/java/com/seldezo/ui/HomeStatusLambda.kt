/*
 * Builds a status indicator state. It is flagged when the status source is unavailable or forced,
 * and carries the state for the owner's activity.
 */
package com.seldezo.ui

import app.ui.AppGlobals
import app.status.StatusIndicator

internal class HomeStatusLambda(private val owner: ChatController) : Function0<Any?> {
	override fun invoke() : Any? {
		val bridge = AppGlobals.statusSource
		return StatusIndicator.State(!bridge.isAvailable() || bridge.isForced(), bridge.getState(owner.getActivity()))
	}
}
