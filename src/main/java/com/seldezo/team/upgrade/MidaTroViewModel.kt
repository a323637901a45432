package com.seldezo.team.upgrade

import app.analytics.core.DefaultAnalyticsEvent
import app.analytics.core.PropertySink
import app.language.TextFormatter
import app.midatro.UpgradeUrlProvider
import app.ui.Logger
import com.seldezo.ui.webview.WebViewViewModel
import team.api.TeamSessionAuthenticator

/**
 * The team upgrade web page: signed in with a team session, at the upgrade address; the page's
 * analytics go to the app's analytics.
 */
class MidaTroViewModel(
    authenticator: TeamSessionAuthenticator,
    upgradeUrls: UpgradeUrlProvider,
    languageManager: TextFormatter,
    logger: Logger,
    private val analytics: PropertySink
) : WebViewViewModel(authenticator, logger, languageManager, upgradeUrls) {
    override fun setUserProperty(name: String, value: Any?) {
        analytics.setProperty(name, value?.toString())
    }

    override fun logEvent(eventName: String, params: Map<String, Any?>?) {
        val event = DefaultAnalyticsEvent(eventName)
        params?.forEach { (key, value) -> event.addProperty(key, value) }
        analytics.logEvent(event)
    }
}
