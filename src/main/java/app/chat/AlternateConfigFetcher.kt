package app.chat

import app.core.DeviceInfo
import app.ui.AccountSettings
import app.ui.ErrorCallback
import app.ui.ParsedTokens
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads the alternate config: '#'-separated tokens (see ParsedTokens) naming the backup
 * domain, login, search and content hosts, used when a config download or a search fails. Work
 * networks read it in the legacy form. Blocks, so it is called off the main thread.
 */
object AlternateConfigFetcher {
    private const val URL = "https://apphost2.example/android-alternate.config"
    private const val TIMEOUT_MS = 30000

    /**
     * Null when the download fails or the text holds no login host; the callback, if any, is told
     * of a failed download.
     */
    @JvmStatic
    fun fetch(settings: AccountSettings?, callback: ErrorCallback?): ParsedTokens? {
        val text = try {
            val connection = URL(URL).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.setRequestProperty("User-Agent", DeviceInfo.buildUserAgent())
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw java.io.IOException("HTTP " + connection.responseCode)
                }
                connection.inputStream.bufferedReader().use { it.readText() }.trim()
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log2.logError("Failed to download the alternate config: $e")
            callback?.onErrorType(ErrorCallback.ErrorType.ERROR_NETWORK)
            return null
        }
        return ParsedTokens.parse(text, settings?.isVerified() == true)
    }
}
