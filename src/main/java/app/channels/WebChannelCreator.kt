/*
 * Builds the channel-creation page URL over HTTPS from the configured base host, and passes it
 * with the session id to the injected URL builder, which returns the final URL.
 */
package app.channels

import com.seldezo.ui.webview.BaseUrlProvider
import com.seldezo.ui.webview.SessionUrlBuilder
import com.seldezo.ui.webview.WebViewUrlBuilder
import javax.inject.Inject

class WebChannelCreator @Inject constructor(
    private val settings: BaseUrlProvider,
    private val tokenizer: WebViewUrlBuilder
) : SessionUrlBuilder() {

    override fun buildUrl(sid: String): String {
        val url = "https://${settings.baseUrl}/ui/create-channel"
        return tokenizer.buildUrl(url, sid)
    }
}
