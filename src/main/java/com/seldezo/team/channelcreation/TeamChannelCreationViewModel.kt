package com.seldezo.team.channelcreation

import app.analytics.core.DefaultAnalyticsEvent
import app.analytics.core.PropertySink
import app.channels.WebChannelCreator
import app.language.TextFormatter
import app.ui.Logger
import com.seldezo.ui.webview.WebViewViewModel
import team.api.TeamSessionAuthenticator

/**
 * The team channel creation web page: signed in with a team session, at the channel creator's
 * address; the page's analytics go to the app's analytics.
 */
class TeamChannelCreationViewModel(
    authenticator: TeamSessionAuthenticator,
    channelCreator: WebChannelCreator,
    languageManager: TextFormatter,
    logger: Logger,
    private val analytics: PropertySink
) : WebViewViewModel(authenticator, logger, languageManager, channelCreator) {
    override fun setUserProperty(name: String, value: Any?) {
        analytics.setProperty(name, value?.toString())
    }

    override fun logEvent(eventName: String, params: Map<String, Any?>?) {
        val event = DefaultAnalyticsEvent(eventName)
        params?.forEach { (key, value) -> event.addProperty(key, value) }
        analytics.logEvent(event)
    }
}
