/*
 * List of news items with a feed-level timestamp and title, where every List operation delegates
 * to the items.
 */
package news

class NewsList(val timestamp: Long, val title: CharSequence, private val items: List<NewsItem>) : List<NewsItem> by (items)
