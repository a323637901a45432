/*
 * Fetches news, stores feed markers, sends each item to a message or history filter, logs
 * analytics for matched items and schedules a daily reload. start sets the running flag and queues
 * a load through the sync controller. At its end, the load posts a check that schedules an
 * ActionRunnable of kind 0 if the loader is still running. That runnable calls loadNewsFromRetry,
 * so loads repeat until stop clears the flag.
 */
package news

import analytics.AnalyticsEvent
import android.app.AlarmManager
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import app.analytics.core.PropertySink
import app.channel.NewsBot
import app.contacts.model.ContactList
import app.core.ServerClock
import app.language.TextFormatter
import app.message.HistoryItem
import app.message.MediaMessage
import app.messaging.MessageFilter
import app.ui.AccountSettings
import app.ui.KeyValueStore
import app.ui.Logger
import app.ui.SyncController
import app.util2.DelayedScheduler
import java.util.UUID

internal class NewsLoader(val config: NewsLoader.LoaderConfig) {
    /**
     * Written by start and stop and read by the posted reschedule check. It is false until start
     * is called.
     */
    private var running: Boolean = false

    val isRunning: Boolean get() = running

    fun loadNewsFromRetry() {
        loadNews()
    }

    @WorkerThread
    private fun loadNews() {
        config.logger?.warn("(NEWS) Attempting to load news from network")
        // Null when the key is missing or the stored text is not a number. It is sent as the since
        // value.
        val lastId = config.storage.getSecret("last_checked_news_timestamp" + config.userUniqueIdentifier)?.toLongOrNull()
        val accountRole = if (config.currentUser?.needsUpdate() == true) {
            "zt"
        } else if (config.currentUser?.isDefault == true) {
            "zw"
        } else {
            "zc"
        }

        // Only the first two account cases get a session value, chosen by isSaved. Otherwise it
        // stays null.
        val session = if (config.currentUser?.needsUpdate() == true) {
            if (config.session.isSaved()) "admin" else "user"
        } else if (config.currentUser?.isDefault == true) {
            if (config.session.isSaved()) "admin" else "user"
        } else {
            null
        }

        val network = config.tag
        val upsell = config.upsellTags
        // Upsell tags are joined with commas, and a null or empty set yields null rather than an
        // empty string.
        val request = NewsFetcher.Configuration(lastId, config.settings.shortName, accountRole, session, network, config.appVersion, upsell?.joinToString(",")?.takeIf { it.isNotEmpty() })
        // A null fetch returns early, so nothing is stored, logged or rescheduled. The reload loop
        // stops until start runs again.
        val news = config.fetcher.fetch(request) ?: return
        config.storage.putStringIfAbsent("last_checked_news_timestamp${config.userUniqueIdentifier}", news.timestamp.toString())
        config.storage.putStringIfAbsent("last_checked_name${config.userUniqueIdentifier}", news.title.toString())
        NewsBot.setAlias(news.title.toString())
        val sc = ServerClock.NONE
        // Gives each sorted item a consecutive index ending just before now. For example, three
        // items at 1000 ms get 997, 998 and 999.
        var localIndex = System.currentTimeMillis() - news.size
        val ids = HashSet<Long>()
        val sorted = news.sortedWith(ItemComparator())
        for (item in sorted) {
            // Name-based UUID built from timestamp, id and type, so the same item yields the same
            // event id on every load.
            val eventId = UUID.nameUUIDFromBytes("news_item_${item.timestamp}_${item.id}_${item.getItemType()}".toByteArray(/* charset = */ Charsets.UTF_8)).toString()
            // Items with a body go to the event filter. Items with only a title, or whose body did
            // not match, are then tried against the history filter.
            var matches = if (!item.body.isNullOrEmpty()) {
                config.eventStore.matches(NewsMessageItem(item, eventId, localIndex))
            } else {
                false
            }

            if (!matches && !item.title.isNullOrEmpty()) {
                matches = config.itemsStore.matches(NewsReceiptItem(item.contact, item.title.toString(), eventId, item.timestamp, localIndex, item.id))
            }

            if (matches) {
                ids.add(item.id)
            }

            localIndex += 1
        }

        // The set removes duplicate ids, so each matched id logs one event. Nothing is logged when
        // analytics is null.
        for (id in ids) {
            config.analytics?.let {
                val event = AnalyticsEvent("news_received")
                event.addProperty("id", id)
                it.logEvent(event)
            }
        }

        val interval = config.intervalMillis
        if (interval > 0) {
            // The running check inside the post means a stop before it runs prevents
            // rescheduling.
            config.powerManager.post {
                if (running) {
                    config.dispatcher.schedule(interval, ActionRunnable(this@NewsLoader, 0), "reload news")
                }
            }
        }
    }

    @MainThread
    fun start() {
        // Set before queuing the load so the posted reschedule check sees true.
        running = true
        config.dispatcher.stop()
        config.powerManager.runOperation({ loadNews() }, "load news")
    }

    @MainThread
    fun stop() {
        config.dispatcher.stop()
        // Cleared so that a reschedule check that is already posted skips scheduling.
        running = false
    }

    class LoaderConfig(val fetcher: NewsFetcher, val storage: KeyValueStore, val powerManager: SyncController, val analytics: PropertySink?, val session: ContactList, val itemsStore: MessageFilter<HistoryItem>, val eventStore: MessageFilter<MediaMessage>, val settings: TextFormatter, val dispatcher: DelayedScheduler, val tag: String?, val appVersion: String, val currentUser: AccountSettings?, val userUniqueIdentifier: String, val upsellTags: Set<String>?) {
        val logger: Logger? = null
        /**
         * One day, so the interval check in loadNews passes with this config.
         */
        val intervalMillis: Long = AlarmManager.INTERVAL_DAY
    }

    internal class ItemComparator : Comparator<NewsItem> {
        /**
         * Sorts ascending by timestamp. sortedWith is stable, so items with equal timestamps keep
         * the fetcher's order.
         */
        override fun compare(left: NewsItem, right: NewsItem): Int {
            return compareValues(left.timestamp, right.timestamp)
        }
    }
}
