/*
 * Drives the status chooser list: each row shows a status label, tinted icon and radio button,
 * checked when it matches the status derived from the session. Clicking a row sends that status to
 * the session and starts or stops it, then logs a menu event. While shown, an event listener
 * rebuilds the rows and updates the negative button; it is registered in onReady and removed in
 * onDismissed.
 */
package presence

import analytics.AuthEvent
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import app.chat.AppServices
import app.chat.SessionManager
import app.core2.AppState
import app.icons.Icons
import app.ui.AppGlobals
import com.ibnux.banten.R
import com.seldezo.ui.MenuDialogController
import com.seldezo.ui.EventListener
import com.seldezo.ui.SeldezoBaseApplication
import events.Event

/**
 * Adapter that populates the "Set status" dialog list.
 *
 * @param statuses The available statuses.
 *
 * @param client Backend.
 */
internal class StatusListAdapter(
    private val statuses: List<PresenceStatus>,
    private val client: SessionManager
) : MenuDialogController(true, true, true) {

    private var listener: EventListener? = null

    override fun getItemCount(): Int
        = statuses.size

    override fun onItemClick(view: View, i: Int) {
        if (i < 0) {
            return
        }
        val status = statuses[i]
        // SOLO shares order 2 with AVAILABLE, so this flag is what tells the two apart when
        // dispatched and logged.
        val premium = status == PresenceStatus.SOLO
        when (status) {
            PresenceStatus.AVAILABLE, PresenceStatus.BUSY, PresenceStatus.SOLO -> {
                client.dispatchVersion(status.order, premium)
                // Choosing an online status also starts the session if it is not already online.
                if (!client.isOnline) client.start()
            }
            PresenceStatus.OFFLINE -> {
                val config = AppState.getConfig()
                AppGlobals.logSink.info("Menu > Status > Offline")
                // Going offline stops the session, clears its queue and sets the offline flag, but
                // only when it was online; otherwise nothing changes.
                if (client.isOnline) {
                    client.apply {
                        stop()
                        clearQueue()
                        isOffline = true
                    }
                }
            }
        }
        AppServices.getLogger().logEvent(
            AuthEvent.menuEvent(
                status.order,
                premium
            )
        )
    }

    override fun bindItemView(view: View, i: Int) {
        if (i < 0) {
            return
        }
        val imageView = view.findViewById<ImageView>(R.id.info_icon)
        val textView = view.findViewById<TextView>(R.id.name_text)
        val radioParent = view.findViewById<View>(R.id.radio_parent)
        val radioButton = radioParent.findViewById<RadioButton>(R.id.radio)
        // The current status comes from the session state: state 2 with premium set maps to SOLO,
        // 2 without it to AVAILABLE, 3 to BUSY, and any other state or a blocked session to
        // OFFLINE.
        val current = if (client == null || client.isBlocked) PresenceStatus.OFFLINE
        else when (client.currentState) {
            2 -> if (client.isPremium) PresenceStatus.SOLO else PresenceStatus.AVAILABLE
            3 -> PresenceStatus.BUSY
            else -> PresenceStatus.OFFLINE
        }
        val info = statuses[i]
        radioButton.isChecked = current == info
        textView.text = AppState.getLanguageManager().lookupString(info.labelKey)
        Icons.cache.setDrawableForStyle(imageView, info.iconName, info.color)
        imageView.visibility = View.VISIBLE
        radioParent.visibility = View.VISIBLE
    }

    override fun onDismissed() {
        SeldezoBaseApplication.removeEventListener(listener)
        listener = null
    }

    override fun onReady() {
        listener = object : EventListener {
            override fun showItem(event: Event) {
                when (event.code) {
                    // Event codes that refresh the list and the button state
                    0, 1, 54, 21, 22, 23, 24 -> {
                        rebuildList()
                        // The negative button is enabled only while the session is initialized and
                        // not blocked, the same rule showStatusMenu applies at startup.
                        setNegativeEnabled((!client.isInitialized || client.isBlocked).not())
                    }
                    100 -> if (client.isSearchActive) dismiss()
                    else -> {}
                }
            }
        }
        listener?.let { SeldezoBaseApplication.addEventListener(it) }
    }
}
