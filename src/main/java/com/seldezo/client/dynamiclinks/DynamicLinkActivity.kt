package com.seldezo.client.dynamiclinks

import android.os.Bundle
import app.sort.LinkHandler
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Hands the incoming dynamic link over to the launcher and closes right away.
 */
@AndroidEntryPoint
class DynamicLinkActivity: Hilt_DynamicLinkActivity() {

    @Inject lateinit var dynamicLinkHandler: LinkHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The link is handled synchronously from the launch intent, so the activity can finish at
        // once without showing anything.
        DynamicLinkUtils.checkDynamicLink(this, intent, dynamicLinkHandler)
        finish()
    }

}
