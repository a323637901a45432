/*
 * Handles a successful Firebase short-link task. It logs both returned links, then passes the
 * short link's string form to the callback.
 */
package com.seldezo.client.dynamiclinks

import app.ui.AppGlobals
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.firebase.dynamiclinks.ktx.component1
import com.google.firebase.dynamiclinks.ktx.component2

internal class ShortLinkSuccessListener(val callback: DynamicLinkCallback): OnSuccessListener<ShortDynamicLink> {
    override fun onSuccess(result: ShortDynamicLink) {
        // component1 and component2 yield the short link and its preview link.
        val (shortLink, flowchartLink) = result
        val link = shortLink.toString()
        AppGlobals.logSink.warn("(DYNAMICLINK) generated: short link = $link")
        AppGlobals.logSink.warn("(DYNAMICLINK) generated: flowchart  = $flowchartLink")
        callback.onLinkGenerated(link)
    }
}
