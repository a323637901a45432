/*
 * Builds a query URL from a news configuration, fetches it through a session opened from the
 * keepalive listener's status, and parses the JSON body into a NewsList. A null configuration is
 * logged and yields null. Any exception during the fetch or the parsing is also logged and yields
 * null. Callers therefore get null both for missing input and for network or format failures.
 */
package news

import app.channel.NewsBot
import app.connection.KeepaliveListener
import app.core.ByteArrayUtils
import app.profile.AlertsOptions
import app.ui.Logger
import org.json.JSONObject

class HttpNewsFetcher(
    private val config: KeepaliveListener,
    private val logger: Logger?
) : NewsFetcher {
    override fun fetch(request: NewsFetcher.Configuration?): NewsList? {
        if (request == null) {
            logger?.warn("(NEWS) Invalid configuration, unable to fetch news from API $request")
            return null
        } else {
            val network = config.getStatus()
            // Only the version is URL-encoded here. Each optional parameter below is appended only
            // when it is non-null, and each one starts with &.
            var queryParams = "?platform=android&product=${request.product}&version=${AlertsOptions.encodeUrl(request.version)}"
            request.since?.let { since ->
                queryParams += "&since=${since.toLong()}"
            }
            request.locale?.let { locale ->
                queryParams += "&locale=$locale"
            }
            request.role?.let { role ->
                queryParams += "&role=$role"
            }
            request.network?.let { net ->
                queryParams += "&network=$net"
            }
            request.upsellTags?.let { tags ->
                val encodedTags = AlertsOptions.encodeUrl(tags)
                queryParams += "&tags=$encodedTags"
            }

            val url = "https://news.acme.example/messages$queryParams"
            logger?.info("(NEWS) Fetching news from $url")

            return try {
                val session = network.openSession(url, null, true, true, null)
                val bodyBytes = session.payloads
                // When there are no payloads the string is empty, JSONObject then throws, and the
                // catch below turns that into a null result.
                val response = bodyBytes?.let { ByteArrayUtils.concat(it) }?.toString(Charsets.UTF_8) ?: ""
                val root = JSONObject(response)

                val timestamp = root.optLong("ts")
                // Falls back to "Acme" only when presentation is absent. A presentation without a
                // name gives optString's empty string instead.
                val name = root.optJSONObject("presentation")?.optString("name") ?: "Acme"
                val messagesArr = root.optJSONArray("messages")
                if (messagesArr == null) {
                    NewsList(timestamp, name, emptyList())
                } else {
                    val items = mutableListOf<NewsItem>()
                    val count = messagesArr.length()
                    for (i in 0 until count) {
                        // getJSONObject throws when an entry is not an object, which abandons the
                        // whole list through the catch rather than skipping that entry.
                        val item = messagesArr.getJSONObject(i)
                        // Item times are scaled by 1000, so 1700000000 becomes 1700000000000,
                        // while the list-level ts is kept exactly as read.
                        val ts = item.optLong("ts") * 1000
                        val content = item.optString("content")
                        val image = item.optString("image")
                        val id = item.optLong("id", 0L)
                        if (id == 0L) continue
                        // An image takes priority and still keeps its content alongside it. A
                        // content-only item gets a null image. An item with neither, since
                        // optString gives "", is dropped.
                        if (!image.isNullOrEmpty()) {
                            items.add(NewsItem(id, ts, NewsBot, content, image))
                        } else if (!content.isNullOrEmpty()) {
                            items.add(NewsItem(id, ts, NewsBot, content, null))
                        }
                    }
                    NewsList(timestamp, name, items)
                }
            } catch (e: Throwable) {
                logger?.error("(NEWS) Unable to load news", e)
                null
            }
        }
    }
}
