package com.seldezo.client.dynamiclinks

import android.app.Activity
import android.content.Intent
import app.sort.LinkHandler
import app.ui.AppGlobals
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase

/**
 * Provides methods for working with Firebase Dynamic Links.
 */
object DynamicLinkUtils : DynamicLinkChecker {
	/**
	 * Checks for dynamic links in the given intent and passes them to the handler.
	 */
	override fun checkDynamicLink(activity: Activity, intent: Intent, dynamicLinkHandler: LinkHandler) {
		AppGlobals.logSink.debug("(DYNAMICLINKUTILS) checking for DynamicLinks")
		Firebase.dynamicLinks.getDynamicLink(intent)
				.addOnSuccessListener(activity, DynamicLinkSuccessListener(dynamicLinkHandler, activity))
				.addOnFailureListener(activity, FetchFailureLogger.FAILURE_LISTENER)
	}
}
