/*
 * Receives the result of a dynamic-link lookup. It logs and drops a missing result or a missing
 * link, and otherwise passes the link URI and the activity to LinkHandler.handleUri.
 */
package com.seldezo.client.dynamiclinks

import android.app.Activity
import app.sort.LinkHandler
import app.ui.AppGlobals
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.PendingDynamicLinkData

class DynamicLinkSuccessListener(private val dynamicLinkHandler: LinkHandler, private val activity: Activity) : OnSuccessListener<PendingDynamicLinkData> {
	override fun onSuccess(pendingDynamicLinkData: PendingDynamicLinkData?) {
		AppGlobals.logSink.warn("(DYNAMICLINKUTILS) onSuccess")

		if (pendingDynamicLinkData == null) {
			AppGlobals.logSink.warn("(DYNAMICLINKUTILS) Firebase returned a null deep link data")
			return
		}

		// Get the deep link
		val url = pendingDynamicLinkData.link
		if (url == null) {
			AppGlobals.logSink.warn("(DYNAMICLINKUTILS) Firebase returned a null deep link")
			return
		}

		AppGlobals.logSink.debug("(DYNAMICLINKUTILS) Fetched deeplink $url")

		// The returned observable is not subscribed here; it is only checked for null, and a null
		// is logged.
		val observable = dynamicLinkHandler.handleUri(url, activity)
		if (observable == null) {
			AppGlobals.logSink.warn("(DYNAMICLINKUTILS) Firebase returned a null deep link")
		}
	}

}
