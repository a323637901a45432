/*
 * Runs a news loader for the session and keeps its contact in the contact list, reacting to
 * numbered events passed to showItem. A start attempt checks the remote flag and an optional
 * activity gate, then builds text and image handlers from the contacts and status stores and packs
 * them into a loader config. After starting, it collects the messaging tags on the main thread,
 * and NewsSetCollector restarts the loader when the tags change. The fields bot and job are shared
 * state, and stopNews always clears both.
 */
package app.news

import android.content.Context

import androidx.annotation.MainThread

import app.channel.NewsBot
import app.channel.NewsBotInfo

import app.chat.AppServices
import app.chat.SessionManager

import app.core.DeviceInfo
import app.core.ServerClock

import app.core2.AppState
import app.core2.FeatureFlags

import app.messaging.ImageMessageHandler
import app.messaging.IncomingTextHandler

import app.analytics.core.normalizedIdentity

import app.ui.AppGlobals

import com.seldezo.ui.EventListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

import events.Event

import net.tls.TlsProviderUpdater

import news.BotDeletedListener
import news.ForwardingClient
import news.HttpNewsFetcher
import news.NewsLoader
import news.NewsPayloadMessage
import news.NewsReadReporter

import timer.BackgroundTimer

class NewsBotStarter(private val client: SessionManager) : EventListener {
  private val eventTracker = BotDeletedListener(AppServices.getLogger())
  private val statsTracker = NewsReadReporter(AppServices.getLogger())
  private var bot: NewsLoader? = null
  /**
   * Holds the scope whose one coroutine collects tag updates for the current loader.
   */
  private var job: CoroutineScope? = null

  /**
   * Joins the account id and normalized identity with a colon, so account 7 with identity "x"
   * gives "7:x"; it also keys the stored alias.
   */
  private fun buildLookupKey(): String {
    return "${client.accountId}:${AppGlobals.activeConfig.normalizedIdentity}"
  }

  init {
    addNewsContact()
  }

  private fun stopNews() {
    val bot = bot
    if (bot != null) {
      AppGlobals.logSink.warn("(NEWS) Stopping")
      bot.stop()
    }
    // Cleared even when no loader existed, so the running check in tryStartNews only sees a loader
    // started here.
    this.bot = null
    this.job?.cancel()
    this.job = null
  }

  @MainThread
  private fun tryStartNews() {
    // The previous tag collector is cancelled before any early return.
    this.job?.cancel()
    if (!FeatureFlags.getInstance().isNewsbotEnabled) {
      stopNews()
      AppGlobals.logSink.warn("(NEWS) Not starting (disabled by the remote config)")
      // While disabled, the deleted listener and the news item are also taken off the message
      // store.
      client.messageStore.removeListener(eventTracker)
      client.messageStore.removeItem(NewsBot)
      return
    }
    bot?.also {
      if (it.isRunning) {
        return
      }
    }
    stopNews()
    if (FeatureFlags.getInstance().isNewsbotDelayedUntilActivity) {
      val settings = AppState.getConfig()
      val sent = settings.getLong("timeBeforeFirstSentMessage")
      val recv = settings.getLong("timeBeforeFirstReceivedMessage")
      // Zero in both stored times counts as no activity yet, so nothing starts until a message is
      // sent or received.
      if (sent == 0L && recv == 0L) {
        AppGlobals.logSink.warn("(NEWS) Not starting (user has not sent a message yet)")
        return
      }
    }
    val textHandler = AppState.getContactsStore()?.let {
      IncomingTextHandler(ForwardingClient(it))
    }
    // The image handler is built only after a text handler exists, and only if the contacts and
    // status stores are both present.
    val imageHandler = if (textHandler == null) {
      null
    } else {
      val contacts = AppState.getContactsStore()
      val repo = if (contacts != null) AppState.getStatusStore() else null
      if (contacts != null && repo != null) {
        ImageMessageHandler(
          ForwardingClient(contacts),
          repo,
          null,
          null,
          NewsPayloadMessage.NewsMessageFactory
        )
      } else {
        null
      }
    }
    // A loader config exists only when both handlers do; otherwise the null result is logged as
    // initialization.
    val start = when {
      textHandler != null && imageHandler != null ->
        NewsLoader.LoaderConfig(
          HttpNewsFetcher(TlsProviderUpdater(), AppGlobals.logSink),
          AppState.getPersistentStorageFactory().get(),
          AppState.getPowerManagerFactory().get(),
          AppServices.getLogger(),
          client.contactList,
          textHandler,
          imageHandler,
          AppState.getLanguageManager(),
          BackgroundTimer(),
          client.versionName,
          run {
            // Reads the app version once from the package manager
            if (!DeviceInfo.isVersionLoaded()) {
              val context: Context = AppGlobals.appContext
              try {
                val pi = context.packageManager.getPackageInfo(context.packageName, 0)
                DeviceInfo.setVersionName(pi.versionName)
              } catch (e: Throwable) {
                // The version stays unknown
              }
              // Marked as loaded even after a failed lookup, so the package manager is queried at
              // most once.
              DeviceInfo.markVersionLoaded()
            }
            DeviceInfo.getVersionName()
          },
          AppGlobals.activeConfig,
          buildLookupKey(),
          AppState.getLazyMessaging().getTags().value
        )
      else -> null
    }
    if (start == null) {
      AppGlobals.logSink.warn("(NEWS) Not starting (app is initializing)")
      return
    }
    val bot = NewsLoader(start)
    AppGlobals.logSink.warn("(NEWS) Starting")
    bot.start()
    this.bot = bot
    // Server time at start lets the collector hold off restarts for five minutes.
    val now = ServerClock.getServerTime()
    this.job = CoroutineScope(Dispatchers.Main).also { scope ->
      scope.launch {
        AppState.getLazyMessaging().getTags()
          .collect(NewsSetCollector(now, this@NewsBotStarter))
      }
    }
  }

  @MainThread
  private fun addNewsContact() {
    val newsBot = NewsBot
    val storage = AppState.getPersistentStorageFactory()
    // The alias comes from the secret stored under the per-account lookup key.
    newsBot.setAlias(storage.get().getSecret("last_checked_name${buildLookupKey()}"))
    NewsBotInfo.setStrings(AppState.getLanguageManager())
    val conversation = client.contactList
    // The contact is inserted once, and only while the remote flag is on: this runs again on the
    // sign-in's event 142, after the flag check of event 1. The store refreshes only after an
    // insertion.
    if (conversation.find(newsBot) == null && FeatureFlags.getInstance().isNewsbotEnabled) {
      conversation.addContact(newsBot)
      client.messageStore.refresh()
    }
    // Counters are attached on every call, whether or not the contact was just added.
    conversation.attachCounters(newsBot)
  }

  @MainThread
  override fun showItem(event: Event) {
    when (event.type) {
      142 -> addNewsContact()
      42 -> {
        val view = client.messageView
        if (view != null) {
          view.addHistoryListener(statsTracker)
        }
      }
      1 -> {
        NewsBot.also { bot ->
          bot.priority = 2
          client.updateListing(false, bot)
        }
        tryStartNews()
      }
      22, 23 -> {
        NewsBot.setCallbacks(null, null)
        stopNews()
      }
      0 -> {
        // The loader is stopped, but the bot field is kept until a later stop clears it.
        bot?.stop()
        addNewsContact()
        client.messageStore.addListener(eventTracker)
      }
      176, 177 -> tryStartNews()
    }
  }

  // Restarts the running bot once its tags differ from the current ones, at least five minutes after start
  private class NewsSetCollector(private val startedAt: Long, private val owner: NewsBotStarter) :
    FlowCollector<Set<String>?> {
    /**
     * A start at T with an emission at T+60000 gives an age of 60000, so it waits 240000 ms before
     * comparing. Emissions after five minutes compare at once. The comparison is against the tags
     * stored in the loader config.
     */
    override suspend fun emit(value: Set<String>?) {
      val now = ServerClock.getServerTime()
      val age = now - startedAt
      if (age < 300_000) {
        delay(300_000 - age)
      }
      val bot = owner.bot
      if (bot != null && bot.isRunning && bot.config?.upsellTags != AppState.getLazyMessaging().getTags().value) {
        // Cancelling job here only takes effect at the next suspension, so tryStartNews runs to
        // completion and launches a new collector.
        owner.stopNews()
        owner.tryStartNews()
      }
    }
  }
}
