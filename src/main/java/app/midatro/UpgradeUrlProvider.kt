/*
 * Builds the upgrade page URL for a session by putting the base host under https with /ui/upgrade,
 * then handing that and the session id to the web view URL builder.
 */
package app.midatro

import com.seldezo.ui.webview.BaseUrlProvider
import com.seldezo.ui.webview.SessionUrlBuilder
import com.seldezo.ui.webview.WebViewUrlBuilder
import javax.inject.Inject

class UpgradeUrlProvider @Inject constructor(
    private val baseUrlProvider: BaseUrlProvider,
    private val builder: WebViewUrlBuilder
): SessionUrlBuilder() {
    override fun buildUrl(sid: String): String {
        val base = "https://${baseUrlProvider.baseUrl}/ui/upgrade"
        return builder.buildUrl(base, sid)
    }
}
