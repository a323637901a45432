/*
 * Profile backing NewsBot, keyed by the bot's conversation name. Its website and about texts stay
 * null until setStrings supplies a formatter.
 */
package app.channel

import app.language.TextFormatter
import app.profile2.UserProfile

object NewsBotInfo : UserProfile() {
    override fun getHash(): String? {
        return NewsBot.conversationName
    }

    override fun getTimestamp(): Long {
        // A fresh time on every call, so the value changes with each read.
        return System.currentTimeMillis()
    }

    override fun getUrl(): String? {
        return sharedStrings?.lookupString("profile_news_bot_website")
    }

    override fun getSource(): String? {
        return sharedStrings?.lookupString("profile_news_bot_about")
    }

    @JvmStatic
    fun setStrings(sharedStrings: TextFormatter?) {
        NewsBotInfo.sharedStrings = sharedStrings
    }

    private var sharedStrings: TextFormatter? = null
}
