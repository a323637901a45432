/*
 * Runs a full-screen car screen driven by gestures. A single tap starts or stops talking, or joins
 * an idle channel; a double tap cycles the user status; vertical flings replay the last message or
 * open a geo: view; horizontal flings move between contacts. updateUi is the one refresh path. It
 * reads the client's current contact and its outgoing and incoming messages, stores the contact in
 * currentContact for the tap and event handlers, and animates the background toward the sending,
 * receiving or idle color. onStart switches the global car-mode flag on, onBackPressed switches it
 * off, and onCreate and onDestroy report creation and destruction to the application.
 */
package com.seldezo.ui

import app.chat.SessionManager
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.util.Rational
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.GestureDetectorCompat
import analytics.AuthEvent
import analytics.CarModeTracker
import app.buttons.ButtonOrigin
import app.channel.Channel2
import app.chat.AppServices
import app.chat.ChannelRef
import app.core2.AppState
import events.Event
import app.icons.Icons
import app.request.RecipientSet
import app.ui.AppGlobals
import app.ui.ScreenId
import com.ibnux.banten.banten.shared.databinding.ActivityCarModeBinding
import kotlin.math.abs
import kotlin.math.round

/**
 * Acts as its own gesture and double-tap listener, and the detector built in onCreate feeds touch
 * events to the callbacks below.
 */
class CarModeActivity : SeldezoActivity(), GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    private lateinit var gestureDetector: GestureDetectorCompat
    /**
     * Laid-out contact-name size in pixels, captured once in onCreate. updateUi always scales from
     * this base, so repeated picture-in-picture switches never shrink the text step by step.
     */
    private var contactNameTextSize = 0.0f
    /**
     * Minimum squared fling speed in (px/s)², computed from screen density in onCreate.
     */
    private var flingThreshold = 0
    /**
     * Set by every updateUi run that has a client. Single taps and code-7 events read it to act on
     * the contact now shown.
     */
    private var currentContact: ChannelRef? = null
    /**
     * Last picture-in-picture state applied, so repeated callbacks with the same value skip the
     * refresh.
     */
    private var inPictureInPictureMode = false

    private lateinit var contactName: TextView
    private lateinit var contactStatusImage: ImageView
    private lateinit var microphoneIcon: ImageView
    private lateinit var audioLevelIndicator: RoundAudioLevelIndicator
    private lateinit var appStatusIndicatorSolo: TextView
    private lateinit var appStatusIndicatorBusy: TextView

    // Colors to animate between depending on the current channel status
    private val colorIdle = ResourcesCompat.getColor(AppGlobals.appContext.resources, com.ibnux.banten.R.color.action_bar_dark, null)
    private val colorSending = ResourcesCompat.getColor(AppGlobals.appContext.resources, com.ibnux.banten.R.color.ptt_button_ring_sending_dark, null)
    private val colorReceiving = ResourcesCompat.getColor(AppGlobals.appContext.resources, com.ibnux.banten.R.color.ptt_button_ring_receiving_dark, null)

    /**
     * Animate between two colors for indicated view.
     *
     * @param v              View to animate
     * @param colorTo        Target color to animate to
     * @param animationDelay How long the animation should take
     */
    private fun animateBackgroundColor(v: View, colorTo: Int, animationDelay: Long) {
        // First, get the current color of the background
        val colorFrom = (v.background as? ColorDrawable)?.color	?: 0

        // Ensure we're not starting animation from target color
        if (colorTo == colorFrom) {
            return
        }

        // Create color animator
        val animator = ValueAnimator.ofObject(ArgbEvaluator(), colorFrom, colorTo)
        animator.duration = animationDelay // milliseconds
        // Each animated ARGB value goes to a BackgroundColorAnimator bound to v. A background that
        // is not a ColorDrawable animates from 0, which is fully transparent.
        animator.addUpdateListener(BackgroundColorAnimator(v))
        animator.start()
    }

    /**
     * Returns without touching any view when there is no client. Needs the views and
     * contactNameTextSize bound in onCreate, which run before the first onResume call.
     */
    private fun updateUi() {
        // Make sure state is OK
        val client = AppState.getClient() ?: return

        // Get the contact we're using right now
        val newContact = client.mediaManager
        currentContact = newContact
        val contact = newContact?.getContact()

        // Set the contact name/TG to the current contact
        val providedDisplayName = if (contact != null) {
            AppGlobals.displayNames.formatContactName(contact, contact.getKey())
        } else {
            // With no contact, the name shows a localized placeholder and the status icon keeps
            // whatever drawable it had before.
            AppState.getLanguageManager().getString("car_mode_no_contact_selected")
        }

        val contactNameSpannable = SpannableString(providedDisplayName)
        contactName.text = contactNameSpannable

        // Update font size and UI elements for picture in picture mode
        val scale = if (inPictureInPictureMode) 0.5f else 1.0f
        // Example: a 48 px laid-out size becomes 24 px in picture-in-picture and goes back to 48
        // px on leaving it.
        contactName.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactNameTextSize * scale)
        // These views shrink through their scale transform, which leaves their layout size
        // unchanged.
        for (v in listOf(microphoneIcon, appStatusIndicatorSolo, appStatusIndicatorBusy)) {
            v.scaleX = scale
            v.scaleY = scale
        }

        // Hide the contact status icon in picture-in-picture mode
        val inPip = inPictureInPictureMode
        // Visibility is written only when it differs from the target: GONE in picture-in-picture,
        // VISIBLE otherwise.
        if (contactStatusImage.visibility != View.GONE && inPip) {
            contactStatusImage.visibility = View.GONE
        } else if (contactStatusImage.visibility != View.VISIBLE && !inPip) {
            contactStatusImage.visibility = View.VISIBLE
        }

        // Set the contact status image to the current image of the contact
        if (contact != null) {
            val statusIcon = ContactTileBinder.getStatusIcon(contact, contact.getStatus())
            contactStatusImage.setImageDrawable(Icons.getDrawableForSize(statusIcon.name, statusIcon.theme, 64))
        }

        // Pick a color for current state; animate this color
        val groupManager = client.groupManager
        val message = groupManager.outgoing
        val incomingMessage = groupManager.activeIncoming

        // Sending and receiving animate over 100 ms, and returning to idle takes twice that, 200
        // ms.
        var delay = 100L // Background animation duration, in milliseconds
        val layout = findViewById<ConstraintLayout>(com.ibnux.banten.R.id.car_mode_root)
        // Outgoing takes precedence: when an outgoing and an active incoming message both exist,
        // the screen shows sending.
        if (message != null) {
            // Sending
            message.contact?.let { listener ->
                if (!listener.sameAs(contact)) {
                    AppState.getClient()?.isAllowedFor(message.contact, ScreenId.CarMode)
                }
            }

            // Animate background and start audio indicator
            animateBackgroundColor(layout, colorSending, delay)
            audioLevelIndicator.start()
        } else if (incomingMessage != null) {
            // Receiving
            if (!incomingMessage.isFromSender(contact)) {
                AppState.getClient()?.isAllowedFor(incomingMessage.contact, ScreenId.CarMode)
            }

            // Animate background and start audio indicator
            animateBackgroundColor(layout, colorReceiving, delay)
            audioLevelIndicator.start()
        } else {
            // Idle
            animateBackgroundColor(layout, colorIdle, 2 * delay)
            // The audio indicator runs only while a message is going out or coming in.
            audioLevelIndicator.stop()
        }

        // Draw solo/busy indicators based on the app status
        if (client.isRetryState) {
            appStatusIndicatorBusy.visibility = View.VISIBLE
            appStatusIndicatorSolo.visibility = View.INVISIBLE
        } else if (client.canAdministrate()) {
            appStatusIndicatorBusy.visibility = View.INVISIBLE
            appStatusIndicatorSolo.visibility = View.VISIBLE
        } else {
            appStatusIndicatorBusy.visibility = View.INVISIBLE
            appStatusIndicatorSolo.visibility = View.INVISIBLE
        }
    }

    // Ends the outgoing message, if there is one
    private fun stopTalkingIfActive(client: SessionManager): Boolean {
        // Returns true only when it actually ended a message, so onSingleTapConfirmed can treat a
        // tap during talk as a stop and nothing else.
        if (client.groupManager.outgoing != null) {
            AppGlobals.logSink.info("(CAR MODE) Message end")
            client.groupManager.stopTalking()
            return true
        }
        return false
    }

    /**
     * Fills the two status indicators with localized text. onCreate calls it last, after the views
     * are bound.
     */
    override fun onLoaded() {
        val language = AppState.getLanguageManager()
        appStatusIndicatorSolo.text = language.lookupString("details_solo")
        appStatusIndicatorBusy.text = language.lookupString("status_busy")
    }

    override fun dismiss() {
        refreshToolbar()
        updateUi()
    }

    /**
     * The base class handles every event first, and the listed codes then trigger a full refresh.
     */
    override fun showItem(event: Event) {
        super.showItem(event)
        when (event.code) {
            0,
            1,
            2 -> {
                updateUi()
            }
            21,
            22,
            23,
            24,
            25,
            54 -> {
                updateUi()
            }
            7 -> {
                // Update the UI only when the current contact is affected
                val contactRef = currentContact
                // Relies on code-7 events being RecipientSet instances, or the cast throws. The
                // refresh is skipped when no contact is shown or the shown contact is not in the
                // set.
                if (contactRef != null && (event as RecipientSet).contains(contactRef.getContact())) {
                    updateUi()
                }
            }
            else -> {
                // Do nothing
            }
        }
    }

    /**
     * Acts only while car mode is on and never calls the base handler, so a press with car mode
     * off does nothing. The flag is cleared and the tracker session ended before finish, and
     * applyCarMode runs after it.
     */
    override fun onBackPressed() {
        if (AppGlobals.uiManager.isCarModeOn) {
            AppGlobals.uiManager.setCarMode(false)
            AppGlobals.logSink.info("(CAR MODE) is OFF")
            CarModeTracker.endSession()
            finish()
            AppGlobals.uiManager.applyCarMode(false, false)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reported before the layout is inflated, so it also happens when setup fails. onDestroy
        // reports the matching destruction in both cases.
        SeldezoBaseApplication.getInstance().onCarModeCreated()

        // Init UI
        try {
            val binding = ActivityCarModeBinding.inflate(layoutInflater)
            val root = binding.root
            setContentView(root)

            // Set features for activity
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            // Find all elements and assign to class references to use throughout activity
            contactName = findViewById(com.ibnux.banten.R.id.contactName)
            contactStatusImage = findViewById(com.ibnux.banten.R.id.contactStatus)
            microphoneIcon = findViewById(com.ibnux.banten.R.id.micIcon)
            audioLevelIndicator = findViewById(com.ibnux.banten.R.id.roundAudioLevelIndicator)
            appStatusIndicatorSolo = findViewById(com.ibnux.banten.R.id.appStatusIndicatorSolo)
            appStatusIndicatorBusy = findViewById(com.ibnux.banten.R.id.appStatusIndicatorBusy)
        } catch (ex: Throwable) {
            // If anything happens, log the exception and close the activity
            AppGlobals.logSink.error("Can't start Car Mode activity", ex)
            // Returning skips the density, text-size and gesture setup below, all of which use the
            // bound views.
            finish()
            return
        }

        // Calculate fling threshold based on screen density
        val screenSizeDensity = resources.displayMetrics.density
        // onFling compares this with squared velocity, so the real speed limit is 1000 × density
        // px/s. At density 2.0 the threshold is 4,000,000, which means 2000 px/s.
        flingThreshold = round(1_000_000f * screenSizeDensity * screenSizeDensity).toInt()

        // Text contact name handling setup
        contactNameTextSize = contactName.textSize

        // Gesture detection setup
        gestureDetector = GestureDetectorCompat(this, this).apply {
            // Single taps reach onSingleTapConfirmed only after a second tap is ruled out, so one
            // tap never fires both handlers.
            setOnDoubleTapListener(this@CarModeActivity)
            // With long press off, a held finger never reaches onLongPress.
            setIsLongpressEnabled(false)
        }

        onLoaded()
    }

    override fun onDestroy() {
        super.onDestroy()
        SeldezoBaseApplication.getInstance().onCarModeDestroyed()
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        // Double tap toggles the user status
        AppState.getClient()?.let { client ->
            CarModeTracker.logAction("status_toggle")

            var currentStatus = 0
            // Status stays 0 while reconnecting or when the session is neither open nor available.
            // Otherwise it comes from status2.
            if (!client.isReconnecting && (client.isSessionOpen || client.isAvailable)) {
                currentStatus = client.status2()
            }

            // At status 0 the tap only connects, and only when the client is not available. The
            // status itself is left unchanged.
            if (currentStatus == 0) {
                // Reconnect if not available
                if (!client.isAvailable) {
                    client.connect()
                }
            } else {
                // Toggle status
                var newStatus = 2
                var solo = false
                val txtMode: String
                // From 2, premium clients move to 3 ("busy") and others stay at 2 with solo set
                // ("solo"). From any other nonzero status the target is 2 without solo
                // ("available").
                if (currentStatus == 2) {
                    if (client.isPremium) {
                        newStatus = 3
                        txtMode = "busy"
                    } else {
                        txtMode = "solo"
                        solo = true
                    }
                } else {
                    txtMode = "available"
                }

                // Set new status and reconnect if necessary
                client.dispatchVersion(newStatus, solo)
                AppServices.getLogger().logEvent(AuthEvent.statusChanged(newStatus, solo))
                if (!client.isAvailable) {
                    client.connect()
                }

                AppGlobals.logSink.info("(CAR MODE) toggle status to $txtMode")
                AppState.getSessionState()?.registerCallback(txtMode, null)
            }
        }

        return true
    }

    /**
     * Every fling is reported as consumed, including ones too slow to act on.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        // Do we have enough velocity to do anything?
        if ((velocityY * velocityY + velocityX * velocityX) < flingThreshold) {
            // Example at density 2: vx=1200 and vy=1500 give 3,690,000, below 4,000,000, so
            // nothing happens.
            return true
        }

        // Determine actions to take based on fling direction
        val vx = abs(velocityX) * 2
        // Each axis is doubled, so a direction wins only when its speed is more than twice the
        // other's, and flings near the diagonal do nothing. Example: vx=500 and vy=1500 give 1000
        // < 1500, so the fling counts as vertical.
        val vy = abs(velocityY) * 2

        // Vertical flings replay the last message or open maps
        if (vx < abs(velocityY)) {
            // Positive Y is a downward fling in screen coordinates: down replays and up opens a
            // geo: URI.
            if (velocityY > 0) {
                // Replay last message
                AppGlobals.logSink.info("(CAR MODE) replaying the last message")
                CarModeTracker.logAction("message_replay")
                AppState.getClient()?.groupManager?.replayLast()
            } else {
                // Open google maps
                AppGlobals.logSink.info("(CAR MODE) fling up, opening Google Maps")
                CarModeTracker.logAction("map_open")
                val gmmIntentUri = Uri.parse("geo:")
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                startActivitySafely(mapIntent, null)
            }
        }

        // Swipes left/right cycle channels
        if (vy < abs(velocityX)) {
            // Positive X is a rightward fling: right selects the previous contact and left selects
            // the next.
            if (velocityX > 0) {
                // Right swipe; select previous channel
                AppGlobals.logSink.info("(CAR MODE) switching to the previous contact")
                CarModeTracker.logAction("previous_recent")

                // Before switching, any outgoing message is ended, pending group messages are
                // cleared and notifications are dismissed.
                AppState.getClient()?.let { client ->
                    stopTalkingIfActive(client)
                    client.groupManager.clearPending()
                    client.notifications.dismissAll()
                    AppState.getLazyContacts().selectContact(ScreenId.CarMode, true, null)
                }
            } else {
                // Left swipe; select the next channel
                AppGlobals.logSink.info("(CAR MODE) switching to the next contact")
                CarModeTracker.logAction("next_recent")

                // Same teardown as the right swipe, followed by nextContact instead of
                // selectContact.
                AppState.getClient()?.let { client ->
                    stopTalkingIfActive(client)
                    client.groupManager.clearPending()
                    client.notifications.dismissAll()

                    AppState.getLazyContacts().nextContact(ScreenId.CarMode, true)
                }
            }
        }

        return true
    }

    /**
     * Refreshes only on a real change. The flag is stored before updateUi so that the 0.5 scale
     * and the hidden status icon follow it.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        if (isInPictureInPictureMode != inPictureInPictureMode) {
            AppGlobals.logSink.info("(CAR MODE) pip changed: $isInPictureInPictureMode")
            inPictureInPictureMode = isInPictureInPictureMode
            updateUi()
        }
    }

    override fun onResume() {
        super.onResume()
        // Redraws from the client state on every resume, then ends the tracker's background period
        // that onUserLeaveHint began.
        updateUi()

        CarModeTracker.endBackground()
    }

    /**
     * While talking, a tap only ends the message. Otherwise a Channel2 with status 0 is joined by
     * name and any other contact starts talking. With no current contact the tap does nothing, and
     * the tap is always consumed.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        AppState.getClient()?.let { client ->
            if (!stopTalkingIfActive(client)) {
                currentContact?.let { contactRef ->
                    val channel = contactRef.getContact()
                    if ((channel is Channel2) && (channel.getStatus() == 0)) {
                        AppGlobals.logSink.info("(CAR MODE) Connecting to channel $contactRef")
                        CarModeTracker.logAction("connect_channel")
                        client.requestJoin(channel.getName(), false)
                    } else {
                        // Toggle talking
                        AppGlobals.logSink.info("(CAR MODE) Message begin (toggle) for $contactRef")
                        CarModeTracker.logAction("talk_toggle")
                        client.groupManager.startTalking(ButtonOrigin.CarMode)
                    }
                }
            }
        }
        return true
    }

    override fun onStart() {
        super.onStart()
        // Only a start while car mode is off sets the flag and opens a tracker session.
        // onBackPressed is where both are undone.
        if (!AppGlobals.uiManager.isCarModeOn) {
            AppGlobals.uiManager.setCarMode(true)
            AppGlobals.logSink.info("(CAR MODE) is ON")
            CarModeTracker.startSession()
        }
    }

    override fun onUserLeaveHint() {
        // PictureInPictureParams needs API 26. On older versions there is no picture-in-picture,
        // but the tracker still marks the background period.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A 10:16 ratio gives a portrait window.
            enterPictureInPictureMode(PictureInPictureParams.Builder()
                .setAspectRatio(Rational(10, 16))
                .build())
        }

        CarModeTracker.startBackground()
    }

    /**
     * These unused callbacks report events as consumed, which makes onTouchEvent skip the base
     * handler for them.
     */
    override fun onDoubleTapEvent(e: MotionEvent) = true
    override fun onDown(e: MotionEvent) = true
    override fun onLongPress(e: MotionEvent) {}
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float) = true
    override fun onShowPress(e: MotionEvent) {}
    override fun onSingleTapUp(e: MotionEvent) = true

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The base handler sees only events the detector does not consume.
        return this.gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
    }

    companion object {
        /**
         * Same value that onDoubleTap uses as its starting "no status" level.
         */
        const val NO_STATUS = 0
    }
}
