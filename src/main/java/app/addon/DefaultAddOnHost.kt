/*
 * Host that reads everything from application-wide state: each property is fetched again on every
 * access, and subscribe registers a forwarder that turns application events into AddOnEvents
 * calls.
 */
package app.addon

import accounts.Account2
import accounts.AccountPreferences
import android.content.Context
import app.core.Scheduler
import app.core2.AppState
import app.language.TextFormatter
import app.settings2.AppSettings
import app.ui.AppGlobals
import app.ui.EventSink
import com.seldezo.ui.EventListener
import com.seldezo.ui.SeldezoBaseApplication
import events.Event

class DefaultAddOnHost : AddOnHostApi {
    private class UiEventForwarder(private val handler: AddOnEvents) : EventListener {
        override fun showItem(event: Event) {
            handler.onEvent(event)
            // Every event reaches onEvent first; type 24 also triggers onReset afterwards.
            if (event.getType() == 24){
                handler.onReset();
            }
        }

        /**
         * The application's close2 callback is delivered as onRefresh.
         */
        override fun close2() {
            handler.onRefresh()
        }
    }

    private var eventForwarder: UiEventForwarder? = null

    /**
     * Unregisters the stored forwarder, which is null if subscribe was never called, then clears
     * the field.
     */
    override fun dispose() {
        SeldezoBaseApplication.removeEventListener(eventForwarder)
        eventForwarder = null
    }

    /**
     * Only one forwarder is stored: subscribing again overwrites the field, and dispose then
     * unregisters only the latest forwarder.
     */
    override fun subscribe(events: AddOnEvents) {
        eventForwarder = UiEventForwarder(events)
        eventForwarder?.apply { SeldezoBaseApplication.addEventListener(this) }
    }

    override val settings: AppSettings
        get() = AppState.getConfig()
    /**
     * False both when there is no client and when the client is not ready.
     */
    override val isReady: Boolean
        get() = AppState.getClient()?.isReady() ?: false
    override val platform: TextFormatter
        get() = AppState.getLanguageManager()
    override val backgroundRunner: Scheduler
        get() = AppState.getUiRunner()
    override val context: Context
        get() = AppGlobals.appContext
    override val account: EventSink?
        get() = AppState.getClient()
    override val store: AccountPreferences
        get() = AppState.getChannelInfo()
    override val currentUser: Account2?
        get() = AppState.getClient()?.currentUser
}
