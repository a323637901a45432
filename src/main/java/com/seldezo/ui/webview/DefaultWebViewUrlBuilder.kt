/*
 * Builds the webview page URL from a base URL by appending query parameters for the network host,
 * an optional session id, an optional account display name, the language short name and a theme.
 */
package com.seldezo.ui.webview

import android.net.Uri
import app.language.TextFormatter
import app.settings2.AppSettings
import app.ui.AccountRepository
import app.ui.AccountSettings

class DefaultWebViewUrlBuilder @javax.inject.Inject constructor(
    private val customization: AccountSettings,
    private val appSettings: AppSettings,
    private val userSession: AccountRepository,
    private val languageManager: TextFormatter,
) : WebViewUrlBuilder {

    override fun buildUrl(
        baseUrl: String,
        sessionId: String?
    ): String {
        val url = Uri.parse(baseUrl)
        // The theme is "light" when the boolean setting is true and "dark" otherwise.
        val theme = if (appSettings.booleanEntryAlias().value) "light" else "dark"
        return url.buildUpon()
            .appendQueryParameter("network", customization.getHost2())
            .apply { sessionId?.let { appendQueryParameter("sid", it) } }
            .apply { userSession.getCurrentAccount()?.getDisplayName()?.let { appendQueryParameter("username", it) } }
            .appendQueryParameter("language", languageManager.shortName)
            .appendQueryParameter("theme", theme)
            .build().toString()
    }
}
