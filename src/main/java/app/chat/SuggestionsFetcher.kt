/*
 * Fetches search suggestions over HTTP and hands them to a subclass through onSuccess or
 * onFailure. fetchSuggestions resets the two failure flags, registers a SuggestionsCallback that
 * carries the fetcher, URL and start time, and then issues the GET. The callback clears the
 * client's registration, then either parses the body or records why it failed. As a result,
 * isTimedOut and isParseFailed describe the latest request by the time onFailure runs.
 */
package app.chat

abstract class SuggestionsFetcher {
    private var timedOut = false
    private var parseFailed = false

    fun isTimedOut(): Boolean {
        return timedOut
    }

    fun isParseFailed(): Boolean {
        return parseFailed
    }

    /**
     * Each call uses a new HttpClient with a limit of 20 * 1000 = 20000. The flags are cleared
     * first so that a previous failure does not carry over.
     */
    fun fetchSuggestions(url: String) {
        parseFailed = false
        timedOut = false
        val startTime = android.os.SystemClock.elapsedRealtime()
        val client = app.connection.HttpClient()
        client.register(SuggestionsCallback(client, this, startTime, url))
        client.setLimit(20 * 1000)
        app.chat.Log2.logInfo("(SEARCH SUGGESTIONS) Looking for suggestions [$url]")
        client.get(url, null, true, true, null)
    }

    abstract fun onSuccess(suggestions: app.util2.SortedObjectList)

    abstract fun onFailure(url: String)

    private class SuggestionsCallback : app.connection.TransferCallback {
        private val client: app.connection.HttpClient
        private val fetcher: SuggestionsFetcher
        private val startTime: Long
        private val url: String

        constructor(
            client: app.connection.HttpClient,
            fetcher: SuggestionsFetcher,
            startTime: Long,
            url: String
        ) {
            this.client = client
            this.fetcher = fetcher
            this.startTime = startTime
            this.url = url
        }

        override fun onData(connection: app.connection.Network?, data: Array<out ByteArray>?) {
            client.register(null)
            // Null data fails without setting either flag.
            if (data == null) {
                app.chat.Log2.logError(
                    "(SEARCH SUGGESTIONS) Received null suggestions response in ${android.os.SystemClock.elapsedRealtime() - startTime} ms"
                )
                fetcher.onFailure(url)
                return
            }
            // Joins all received chunks in order before decoding them as UTF-8.
            val output = app.core.ByteArrayUtils.concat(arrayOf(*data))
            var text: String? = null
            if (output != null) {
                text = String(output, kotlin.text.Charsets.UTF_8)
            }
            val json: org.json.JSONArray
            // Only a body that is not a JSON array sets parseFailed.
            try {
                json = org.json.JSONArray(text)
            } catch (t: Throwable) {
                fetcher.parseFailed = true
                app.chat.Log2.logError(
                    "(SEARCH SUGGESTIONS) Received bad suggestions json ${android.os.SystemClock.elapsedRealtime() - startTime} ms"
                )
                fetcher.onFailure(url)
                return
            }
            // Each element must be a JSON object, and its "text" value is taken, or an empty
            // string when it is missing. For example, [{"text":"cat"},{"text":"car"}] yields two
            // suggestions, while ["cat"] fails the cast and calls onFailure without setting
            // parseFailed.
            try {
                val suggestions = app.core2.ArrayList2()
                var i = 0
                val n = json.length()
                while (i < n) {
                    suggestions.add((json.get(i) as org.json.JSONObject).optString("text"))
                    i++
                }
                app.chat.Log2.logInfo(
                    "(SEARCH SUGGESTIONS) Received ${suggestions.size} suggestions in ${android.os.SystemClock.elapsedRealtime() - startTime} ms"
                )
                fetcher.onSuccess(suggestions)
            } catch (t: Throwable) {
                app.chat.Log2.logError(
                    "(SEARCH SUGGESTIONS) Received invalid suggestions in ${android.os.SystemClock.elapsedRealtime() - startTime} ms ($text)"
                )
                fetcher.onFailure(url)
            }
        }

        override fun onError(connection: app.connection.Network?, errorDetails: Int, errorText: String?) {
            client.register(null)
            // "timeout" is matched case-insensitively anywhere in errorText, so "Read Timeout"
            // sets timedOut; other errors leave both flags false.
            fetcher.timedOut = app.util2.StringUtils.indexOfIgnoreCase(errorText, "timeout") != -1
            app.chat.Log2.logError(
                "(SEARCH SUGGESTIONS) Failed to receive suggestions in ${android.os.SystemClock.elapsedRealtime() - startTime} ms ($errorDetails; $errorText)"
            )
            fetcher.onFailure(url)
        }
    }
}
