/*
 * Hosts floating per-contact windows above other apps and keeps their positions saved in config as
 * JSON between runs. Application events reach it through the Lifecycle listener and through
 * ApplicationScope subscriptions set up in initialize. Those events restore, add, refresh, remove
 * or re-style the windows held in the overlays map. Every view change is posted to a main-looper
 * handler, so nothing runs before initialize has created that handler. Drag callbacks from each
 * Overlay show a shared remove target and delete a window dropped on it. Every add or remove
 * rewrites the saved state through onOverlayReleased.
 */
package com.seldezo.ui.overlay

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import analytics.AnalyticsEvent
import scope.ApplicationScope
import app.chat.DispatchRunnable8
import com.ibnux.banten.R
import com.seldezo.ui.Haptics
import com.seldezo.ui.EventListener
import com.seldezo.ui.UiUtils
import com.seldezo.ui.SeldezoBaseApplication
import app.channel.ChatEntry
import app.core2.AppState
import events.Event
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import json.JsonException
import json.JsonSerializer
import app.overlay.AppOverlayEnvironment
import app.overlay.ContactRemovedEvent
import app.overlay.ContactSelectedEvent
import app.overlay.IOverlayViews
import app.overlay.OverlayHolder
import app.overlay.OverlayListener
import app.overlay.OverlayResetLevelTask
import app.overlay.OverlayServiceLoop
import app.overlay.OverlaySetLevelDelayedTask
import app.overlay.OverlaySetLevelTask
import app.overlay.OverlayVisibilityTask
import app.overlay.Overlay
import app.overlay.PropertyBagWrapper
import app.overlay.WindowUtils
import app.ui.AppGlobals
import io.reactivex.rxjava3.kotlin.addTo
import app.settings2.Action
import app.settings2.SettingEntry
import app.util2.DelegatingViewFactory

/**
 * Keeps at most one floating window per contact, keyed by contact id. Setup waits until AppState
 * is ready, either in onCreate or later in Lifecycle.reload.
 */
class OverlayService : Service(), OverlayListener {

    private inner class Lifecycle : EventListener {
        override fun reload() {
            AppGlobals.logSink.info("(OVERLAYS) Resuming the initialization (app has started)")
            initialize()
        }

        /**
         * Dispatches on the event code. Codes not listed are ignored after the default handling in
         * super.
         */
        override fun showItem(event: Event) {
            super.showItem(event)
            when (event.code) {
                0 -> {
                    restoreOverlays()
                }
                7, 102, 130, 161 -> {
                    refreshOverlays()
                }
                21 -> {
                    removeAllOverlays()
                }
                55 -> {
                    // Deferred by 500 ms on the main thread. Before initialize has run,
                    // mainHandler is null and nothing is scheduled.
                    mainHandler?.postDelayed(DispatchRunnable8(this@OverlayService, 5), 500)
                }
                110 -> {
                    // States are pushed before the flag is set here, while the flag is cleared
                    // before the push below.
                    updateOverlayTargets()
                    audioIndicatorOn = true
                    val runner = AppState.getPowerManagerFactory().get()
                    // The loop is handed to a runner from the power manager factory, not started
                    // on this thread.
                    runner.runOperation(OverlayServiceLoop(this@OverlayService), "overlay audio indicator")
                }
                111 -> {
                    audioIndicatorOn = false
                    updateOverlayTargets()
                }
            }
        }
    }

    private val lifecycle = Lifecycle()

    /**
     * Clears the saved windows only once initialize has run, because overlayHost is null until
     * then.
     */
    internal fun clearSavedOverlays() {
        if (this.overlayHost != null) {
            AppState.getConfig().remove("key_overlay")
        }
    }

    /**
     * Keeps a window only while its contact still resolves and is a guest; any other window is
     * removed with method "invalid". ConcurrentHashMap allows removals while its keys are being
     * iterated.
     */
    internal fun refreshOverlays() {
        overlays.keys.forEach { id ->
            val contact = findContact(id)
            val window = overlays[id]
            if (contact == null) {
                if (window != null) {
                    removeOverlay(window, "invalid")
                }
                return@forEach
            }

            // The contact is re-read so later style refreshes use the current data.
            window?.contact = contact
            if (!contact.isGuest && window != null) {
                removeOverlay(window, "invalid")
                return@forEach
            }
        }

        // Windows that survive get a style refresh on the main thread.
        overlays.values.forEach { window ->
            mainHandler?.post { window.refreshStyle() }
        }
    }

    /**
     * Runs only while no window is open, so a repeated restore event cannot duplicate windows. It
     * also needs overlay permission and the feature switched on.
     */
    internal fun restoreOverlays() {
        val overlayHost = this.overlayHost ?: return
        if (overlays.isEmpty()) {
            if (!OverlayHolder.instance.overlay.hasOverlayPermission()) {
                return
            }

            if (!OverlayHolder.instance.overlay.isEnabled()) {
                return
            }

            val json = AppState.getConfig().getString("key_overlay")
            if (json != null) {
                try {
                    val state = JsonSerializer.fromJson(json, OverlayState::class.java)
                    if (state != null && state.overlays != null) {
                        state.overlays.forEach { overlay: OverlayPersist ->
                            val contact = findContact(overlay.id)
                            if (contact != null) {
                                // Saved coordinates are reused, so the default placement search in
                                // addOverlay is skipped unless both were saved as -1.
                                addOverlay(contact, overlay.created, overlay.lastX, overlay.lastY)
                            }
                        }
                    }
                } catch (e: JsonException) {
                    // A malformed payload is logged and dropped. Windows added before the failure
                    // stay open.
                    overlayHost.logger.error("(OVERLAYS) exception loading", e)
                }
            }
        }
    }

    /**
     * Derives one level for all windows, preferring the incoming playback position over outgoing
     * progress, divided by 30. For example, position 15 gives 0.5, and with no incoming session,
     * progress 45 gives 1.5.
     */
    internal fun updateOverlayAudioStates() {
        val overlayHost = this.overlayHost ?: return
        val audio = overlayHost.getSession()
        val incoming = audio?.activeIncoming
        val outgoing = audio?.outgoing
        var level = 0.0f
        if (incoming != null) {
            level = incoming.playbackPosition.toFloat()
        } else if (outgoing != null) {
            level = outgoing.progress.toFloat()
        }

        level /= 30.0f
        // The incoming contact gets the immediate task and the outgoing contact the delayed one.
        // Every other window has its level reset.
        for ((_, overlay) in overlays) {
            if (overlay.contact.getId() == incoming?.contact?.getId()) {
                mainHandler?.post(OverlaySetLevelTask(overlay, level))
                continue
            }
            if (overlay.contact.getId() == outgoing?.contact?.getId()) {
                mainHandler?.post(OverlaySetLevelDelayedTask(overlay, level))
                continue
            }
            mainHandler?.post(OverlayResetLevelTask(overlay))
        }
    }

    /**
     * Puts each window into the Receiving, Talking or Idle state. Incoming is checked first, so a
     * contact matching both sessions shows Receiving.
     */
    private fun updateOverlayTargets() {
        val overlayHost = this.overlayHost ?: return
        val audio = overlayHost.getSession()
        val incoming = audio?.activeIncoming
        val outgoing = audio?.outgoing
        overlays.forEach { (_, overlayWindow) ->
            val incomingSessionId = incoming?.contact?.getId()
            val outgoingSessionId = outgoing?.contact?.getId()
            if (overlayWindow.contact.getId() == incomingSessionId) {
                mainHandler?.post { overlayWindow.setState(IOverlayViews.State_Receiving) }
                return@forEach
            }
            if (overlayWindow.contact.getId() == outgoingSessionId) {
                mainHandler?.post { overlayWindow.setState(IOverlayViews.State_Talking) }
                return@forEach
            }
            mainHandler?.post { overlayWindow.setState(IOverlayViews.State_Idle) }
        }
    }

    private var binder: LocalBinder? = null
    private var initialized = false
    /**
     * Written only by the Lifecycle handlers for codes 110 and 111.
     */
    internal var audioIndicatorOn: Boolean = false
        private set

    private var windowManager: WindowManager? = null
    /**
     * Whether the last drag callback overlapped the remove target, so the haptic tick fires only
     * on entering it.
     */
    private var overTarget: Boolean = false
    /**
     * Shared remove target, created lazily by the first addOverlay and removed from the window
     * manager in onDestroy.
     */
    private var dragTargetView: View? = null
    private var removeTextView: View? = null
    private var removeImageView: View? = null

    private var contactsListener: Action? = null
    private var contactsLiveData: SettingEntry<Boolean>? = null

    /**
     * Null until initialize. Every mainHandler?.post before then is silently skipped.
     */
    private var mainHandler: Handler? = null

    /**
     * Null until initialize. Most methods return early without it.
     */
    private var overlayHost: AppOverlayEnvironment? = null

    /**
     * Keyed by contact id, at most one window per contact. It is touched from event callbacks and
     * from posted main-thread tasks.
     */
    private val overlays: ConcurrentHashMap<String, Overlay> =
        ConcurrentHashMap<String, Overlay>()

    /**
     * Idempotent, because both onCreate and Lifecycle.reload call it. The handler is created
     * first because every listener below posts to it.
     */
    private fun initialize() {
        if (initialized) {
            return
        }

        initialized = true
        mainHandler = Handler(Looper.getMainLooper())

        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val newHost = AppOverlayEnvironment()
        // Whenever the overlay switch changes, its current value is posted to
        // OverlayVisibilityTask together with this service.
        val newListener = Action {
            if (overlayHost != null) {
                val active = AppState.getConfig().enableOverlaysEntry().value
                mainHandler?.post(OverlayVisibilityTask(active, this))
            }
        }
        val liveData = AppState.getConfig().enableOverlaysEntry()
        liveData.addListener(newListener)
        contactsLiveData = liveData
        contactsListener = newListener
        overlayHost = newHost

        // Registered into disposables so onDestroy can cancel every subscription in one call.
        ApplicationScope.subscribeCode(172) {
            if (AppState.isReady()) {
                restoreOverlays()
            }
        }.addTo(disposables)

        ApplicationScope.subscribeCode(171) { event ->
            if (event is ContactSelectedEvent) {
                val id = event.id
                // A contact that already has a window is ignored, so it never gets a second one.
                if (overlays[id] == null) {
                    val contact = findContact(id)
                    if (contact != null) {
                        // Passing -1, -1 makes addOverlay pick a free default position.
                        addOverlay(contact, Date(), -1, -1)
                        val host = overlayHost
                        if (host != null) {
                            val analytics = host.analytics
                            // The total is read after the add, so it includes the new window.
                            val count = overlays.size
                            val evt = AnalyticsEvent("overlay_activator")
                            evt.putValue("method", "talk_screen")
                            evt.putValue("type", contact.label)
                            evt.putValue("total_overlays", count)
                            analytics.logEvent(PropertyBagWrapper(evt))
                        }
                        // Persists the new set of windows right away.
                        onOverlayReleased()
                    }
                }
            }
        }.addTo(disposables)

        ApplicationScope.subscribeCode(178) { event ->
            if (event is ContactRemovedEvent) {
                val window = overlays[event.id]
                if (window != null) {
                    removeOverlay(window, "remove_target")
                }
            }
        }.addTo(disposables)

        // Read through isInitialized. Cleared again in onDestroy.
        overlaysShown = true
    }

    private fun addDragTarget() {
        overlayHost ?: return
        // The window type depends on the API level: one value on O and later, another below.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 2038 else 2002
        dragTargetView = DelegatingViewFactory.inflateSimpleView(
            this,
            AppState.getLanguageManager(),
            R.layout.overlay_drag_target,
            null,
            false
        )
        removeTextView = dragTargetView?.findViewById(R.id.remove_text)
        removeImageView = dragTargetView?.findViewById(R.id.remove_image)
        // Full width at the top of the screen. Not focusable and not touch-modal, so touches
        // outside the strip pass through to other windows.
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        )
        lp.gravity = Gravity.TOP
        // Overrides WRAP_CONTENT with a fixed height from resources.
        lp.height = UiUtils.getDimensionPixelSize(R.dimen.overlay_drag_target_height)
        windowManager?.addView(dragTargetView, lp)
        // All three views start hidden and become visible only while an overlay reports being
        // shown.
        removeTextView?.visibility = View.INVISIBLE
        removeImageView?.visibility = View.INVISIBLE
        dragTargetView?.visibility = View.INVISIBLE
    }

    private fun findContact(id: String?): ChatEntry? {
        // Returns null when initialize has not run or no location is available.
        val contacts = overlayHost?.location ?: return null
        return contacts.getContactById(id)
    }

    private fun addOverlay(contact: ChatEntry, created: Date, x: Int, y: Int) {
        val newHost = overlayHost ?: return
        var finalX = x
        var finalY = y
        // Only the pair -1, -1 triggers placement; a single -1 is used as given. The search starts
        // at the window height minus the bottom margin, at the left margin. For example, a height
        // of 2000 with a margin of 300 starts at y = 1700.
        if (x == -1 && y == -1) {
            val size = Point(0, 0)
            windowManager?.let { manager ->
                WindowUtils.readWindowSize(manager, size)
            }
            size.y -= UiUtils.getDimensionPixelSize(R.dimen.overlay_initial_bottom_margin)
            size.x = UiUtils.getDimensionPixelSize(R.dimen.overlay_initial_left_margin)
            // Move up until a position not taken by another overlay is found
            while (true) {
                var found = false
                // Only an exact match on both coordinates counts as taken. Once found is set, the
                // remaining windows are still visited.
                overlays.values.forEach overlay@{ overlay ->
                    if (overlay.posX == size.x && overlay.posY == size.y) {
                        found = true
                        return@overlay
                    }
                }

                if (!found) {
                    finalX = size.x
                    finalY = size.y
                    break
                }
                // Steps up one margin and tries again, so stacked windows climb the screen.
                size.y -= UiUtils.getDimensionPixelSize(R.dimen.overlay_initial_margin)
            }
        }

        try {
            // The remove target must exist before the first window, because drag callbacks read
            // its views.
            if (dragTargetView == null) {
                addDragTarget()
            }
            val overlay = Overlay(
                newHost,
                this,
                windowManager,
                this,
                contact,
                created,
                finalX,
                finalY
            )
            // Stored only after construction succeeds. On BadTokenException nothing is stored and
            // no analytics are sent.
            overlays[contact.id] = overlay
        } catch (e: WindowManager.BadTokenException) {
            newHost.logger.error("(OVERLAYS) Exception creating overlay", e)
        }
    }

    /**
     * Does nothing, not even removing from the map, when initialize has not run. Otherwise it
     * drops the window, logs the dismissal and saves the remaining set.
     */
    private fun removeOverlay(overlay: Overlay, method: String) {
        val newHost = overlayHost ?: return
        overlays.remove(overlay.contact.getId())
        overlay.destroy()
        val analytics = newHost.analytics

        val count = overlays.size
        // Whole seconds the window was open; a window created 90,500 ms ago reports 90.
        val openedValue = (Date().time - overlay.created.time) / 1000
        val evt = AnalyticsEvent("overlay_dismissed")
        evt.putValue("opened_value", openedValue)
        evt.putValue("type", overlay.contact.label)
        evt.putValue("method", method)
        evt.putValue("total_overlays", count)
        analytics.logEvent(PropertyBagWrapper(evt))

        onOverlayReleased()
    }


    @SuppressLint("InflateParams")
    override fun onOverlayShown(overlay: Overlay) {
        val targetBounds = WindowUtils.getViewBoundsOnScreen(removeImageView)
        val overlayBounds = WindowUtils.getViewBoundsOnScreen(overlay.button)
        val overlap = targetBounds != null && overlayBounds != null && Rect.intersects(
            targetBounds, overlayBounds
        )
        if (overlap) {
            if (!overTarget) {
                // Vibrates only on the transition into the target, not on each callback while
                // still over it.
                Haptics.vibrateTick()
            }
            // Over the target the text replaces the image. Elsewhere the image shows and the text
            // is hidden.
            removeTextView?.visibility = View.VISIBLE
            removeImageView?.visibility = View.INVISIBLE
            dragTargetView?.visibility = View.VISIBLE
        } else {
            removeTextView?.visibility = View.INVISIBLE
            removeImageView?.visibility = View.VISIBLE
            dragTargetView?.visibility = View.VISIBLE
        }
        overTarget = overlap
    }

    override fun onOverlayHidden(overlay: Overlay) {
        val targetBounds = WindowUtils.getViewBoundsOnScreen(removeImageView)
        val overlayBounds = WindowUtils.getViewBoundsOnScreen(overlay.button)
        if (targetBounds != null && overlayBounds != null && Rect.intersects(targetBounds, overlayBounds)) {
            // The removal is deferred to the main thread. The target is hidden immediately below,
            // whether or not the window was dropped on it.
            mainHandler?.post {
                overlay.destroy()
                removeOverlay(overlay, "remove_target")
            }
        }
        removeTextView?.visibility = View.INVISIBLE
        removeImageView?.visibility = View.INVISIBLE
        dragTargetView?.visibility = View.INVISIBLE
    }

    /**
     * Writes every open window to the key that restoreOverlays reads. With no windows, it saves an
     * empty list rather than deleting the key.
     */
    override fun onOverlayReleased() {
        val newHost = overlayHost ?: return
        val states = ArrayList<OverlayPersist>()
        for (overlay in overlays.values) {
            states.add(overlay.toPersistState())
        }
        val state = OverlayState(states)
        try {
            val payload = JsonSerializer.toJson(state, OverlayState::class.java)
            AppState.getConfig().putString("key_overlay", payload)
        } catch (e: JsonException) {
            newHost.logger.error("(OVERLAYS) exception persisting", e)
        }
    }

    private val disposables = CompositeDisposable()

    override fun onBind(intent: Intent): IBinder {
        // One binder is created lazily and returned for every bind.
        val binder = this.binder ?: LocalBinder(this)
        this.binder = binder
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        // Registered before the readiness check so that Lifecycle.reload can finish postponed
        // initialization.
        SeldezoBaseApplication.addEventListener(lifecycle)

        if (!AppState.isReady()) {
            AppGlobals.logSink.info("(OVERLAYS) Postponing the initialization (app is starting)")
            return
        }

        initialize()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Subscriptions and the listener are dropped before the windows are cleared, so no late
        // event can add a window back.
        disposables.dispose()
        SeldezoBaseApplication.removeEventListener(lifecycle)
        // The saved state is left in place, so a later start can restore the same windows.
        removeAllOverlays()
        if (contactsListener != null && contactsLiveData != null) {
            contactsLiveData!!.removeListener(contactsListener!!)
        }

        contactsListener = null
        contactsLiveData = null

        if (binder != null) {
            // Detached so clients still holding the binder see a null service.
            binder!!.detach()
        }

        binder = null

        if (dragTargetView != null) {
            // The remove target is a separate window and must be removed from the window manager
            // explicitly.
            windowManager?.removeView(dragTargetView)
        }

        dragTargetView = null
        removeTextView = null
        removeImageView = null
        windowManager = null
        overlaysShown = false
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // Closes the windows without touching the saved state.
        removeAllOverlays()
    }

    /**
     * Removes all overlays - does not persist the state!
     */
    internal fun removeAllOverlays() {
        // destroy every window
        overlays.entries.forEach { entry ->
            entry.value.destroy()
        }
        // The map is cleared only after every window has been destroyed.
        overlays.clear()
    }

    /**
     * Returns if an overlay is shown.
     */
    fun hasOverlay(id: String?): Boolean {
        return id != null && overlays.containsKey(id)
    }

    /**
     * Hands bound clients this service until detach is called; after that, boundService returns
     * null.
     */
    class LocalBinder : Binder {
        private var service: OverlayService? = null

        val boundService: OverlayService?
            get() = service

        constructor(service: OverlayService?) {
            this.service = service
        }

        fun detach() {
            service = null
        }
    }

    companion object {
        /**
         * Shared by all instances: true from the end of initialize until onDestroy.
         */
        private var overlaysShown: Boolean = false

        fun isInitialized(): Boolean {
            return overlaysShown
        }

        /** Re-reads each open window's contact; posted by DispatchRunnable8. */
        @JvmStatic
        internal fun refreshOverlays(service: OverlayService) = service.refreshOverlays()
    }
}
