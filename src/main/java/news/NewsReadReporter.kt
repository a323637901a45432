/*
 * Logs a "news_read" event carrying an item's timeTaken as its id. It does so only for type 4096
 * items with a non-zero timeTaken that are at most 24 whole hours old by server time.
 */
package news

import analytics.AnalyticsEvent
import app.analytics.core.AnalyticsSink
import app.core.ServerClock
import app.history2.BaseItem
import app.history2.HistoryItemHandler
import app.options.OptionsWrapper
import java.util.concurrent.TimeUnit

class NewsReadReporter(
    private val eventBus: AnalyticsSink
) : HistoryItemHandler {
    override fun handle(item: BaseItem) {
        if (item.timeTaken == 0L || item.type != 4096) return
        // Items older than a day are not reported
        val ageHours = TimeUnit.HOURS.convert(ServerClock.getServerTime() - item.timestamp, TimeUnit.MILLISECONDS)
        if (ageHours > 24L) return
        if (item.timeTaken != 0L && item.type == 4096) {
            eventBus.logEvent(
                OptionsWrapper(AnalyticsEvent("news_read").apply {
                    putValue("id", item.timeTaken)
                })
            )
        }
    }
}
