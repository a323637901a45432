package app.core

import java.net.MalformedURLException
import java.net.URL

object UrlUtils {
    @JvmStatic
    fun resolveUrl(url: String?, baseUrl: URL?): String? {
        if (url.isNullOrBlank()) return null
        var result: String? = null
        if (baseUrl != null) {
            try {
                val urlObj = URL(url)
                val host = urlObj.host
                if (!host.isNullOrBlank()) {
                    val uu = URL(baseUrl.protocol, baseUrl.host, baseUrl.port, urlObj.file)
                    result = uu.toString()
                }
            } catch (ignored: MalformedURLException) {
            }
        }
        return result ?: url
    }
}
