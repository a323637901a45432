/*
 * Function adapter that passes each received message to the activity's showToastText.
 */
package com.seldezo.ui

internal class MeshProfileTextHandler(private val activity: MeshUserProfileActivity) : Function1<CharSequence, Unit> {
	override fun invoke(message: CharSequence) {
		activity.showToastText(message)
	}
}
