/*
 * News entry whose type code depends on which text fields are present.
 */
package news

import app.channel.ChatEntry

class NewsItem(val id: Long, val timestamp: Long, val contact: ChatEntry, val title: CharSequence?, val body: CharSequence?) {

    /**
     * Returns 0 if the body is non-empty, else 1 if the title is non-empty, else 99. For example,
     * an empty body with the title "Hi" gives 1.
     */
    fun getItemType(): Int {
        val body1 = body
        if (body1 == null || body1.length == 0) {
            val title1 = title
            if (title1 == null || title1.length == 0) {
                return 99
            }
            return 1
        }
        return 0
    }
}
