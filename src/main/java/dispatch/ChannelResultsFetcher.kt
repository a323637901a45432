package dispatch

import app.history2.DefaultHistoryLoader
import app.history2.MediaPage
import app.history2.MessageHistory
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

class ChannelResultsFetcher(private val channelId: Long) : DefaultHistoryLoader() {
    private val resultsSubject = BehaviorSubject.create<MediaPage>()
    val resultsStream : Observable<MediaPage> = resultsSubject

    override fun loadRecent(limit: Int): MediaPage? {
        // -9 has every bit set except 8, so that one flag is left out unless includeAll is set.
        val flags: Int = if (this.includeAll) -1 else -9
        val history: MessageHistory? = this.history
        val result: MediaPage? = if (history != null) {
            history.loadMessages(this.contact, limit, flags, null) {
                // Messages whose serverTime equals channelId rank 1, and all others rank -1.
                if (it.serverTime == this.channelId) 1 else -1
            }
        } else {
            null
        }
        // Nothing is handed to resultsSubject when there is no history or no page.
        result?.run {
            resultsSubject.onNext(this)
        }
        return result
    }
}
