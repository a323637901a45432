/*
 * Blocking source of news lists, meant for a worker thread and driven by request parameters.
 */
package news

import androidx.annotation.WorkerThread

interface NewsFetcher {

    @WorkerThread
    fun fetch(configuration: Configuration?): NewsList?

    data class Configuration(val since: Long?, val locale: String?, val product: String, val role: String?, val network: String?, val version: String, val upsellTags: String?)
}
