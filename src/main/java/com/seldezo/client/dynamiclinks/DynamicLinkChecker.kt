/*
 * Looks up a pending dynamic link in an intent and hands it to a LinkHandler.
 */
package com.seldezo.client.dynamiclinks

import android.app.Activity
import android.content.Intent
import app.sort.LinkHandler

interface DynamicLinkChecker {
	fun checkDynamicLink(activity: Activity, intent: Intent, dynamicLinkHandler: LinkHandler)
}
