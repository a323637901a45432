/*
 * Listens for contact events and logs a "bot_deleted" analytics event through the injected sink
 * only when the contact's id equals NewsBot's id. A null contact logs nothing.
 */
package news

import analytics.AnalyticsEvent
import app.analytics.core.AnalyticsSink
import app.channel.NewsBot
import app.contacts.model.Contact
import app.messages.ContactCallback
import app.options.OptionsWrapper

class BotDeletedListener(
    private val sender: AnalyticsSink
) : ContactCallback {
    override fun onContact(item: Contact?) {
        if (item?.getId() == NewsBot.id) {
            sender.logEvent(
                OptionsWrapper(AnalyticsEvent("bot_deleted"))
            )
        }
    }
}
