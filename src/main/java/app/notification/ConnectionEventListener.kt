/*
 * Forwards application events to a menu consumer that it holds only through a SoftReference, so
 * the consumer may be collected while the listener lives. The constructor registers the listener
 * for events. showItem maps event types 0, 6 and 7 to consumer calls. run posts a ReleaseRunnable
 * carrying this listener to the UI runner.
 */
package app.notification

import app.core2.AppState
import app.chat.MenuActions
import app.chat.ReleaseRunnable
import app.settings2.Action
import app.settings2.ConfigAccess
import com.seldezo.ui.EventListener
import com.seldezo.ui.SeldezoBaseApplication
import events.Event
import java.lang.ref.SoftReference

class ConnectionEventListener(
    config: ConfigAccess,
    consumer: MenuActions
) : EventListener, Action {

    companion object {
        @JvmStatic
        fun closeConsumer(listener: ConnectionEventListener) {
            // A consumer that has already been collected makes get() return null, so nothing is
            // dismissed.
            listener.consumerRef.get()?.dismiss()
        }
    }

    private val consumerRef: SoftReference<MenuActions> = SoftReference(consumer)
    init {
        // Property initializers and init blocks run in textual order, so consumerRef must stay
        // declared above this registration.
        SeldezoBaseApplication.addEventListener(this)
    }

    override fun showItem(event: Event) {
        when (event.type) {
            // Any other event type matches no branch and is ignored.
            0 -> consumerRef.get()?.onHide()
            6 -> consumerRef.get()?.onShow()
            7 -> consumerRef.get()?.refresh2()
        }
    }

    override fun run() {
        AppState.getUiRunner().post(ReleaseRunnable(this, 1))
    }
}
