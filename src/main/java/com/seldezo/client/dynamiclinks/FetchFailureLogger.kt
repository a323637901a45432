/*
 * Logs a failed dynamic-link fetch as an error. The private constructor makes FAILURE_LISTENER the
 * one shared instance.
 */
package com.seldezo.client.dynamiclinks

import app.ui.AppGlobals
import com.google.android.gms.tasks.OnFailureListener

class FetchFailureLogger private constructor() : OnFailureListener {
	override fun onFailure(e: Exception) {
		AppGlobals.logSink.error("(DYNAMICLINKUTILS) Failed to fetch", e)
	}

	companion object {
		val FAILURE_LISTENER = FetchFailureLogger()
	}
}
