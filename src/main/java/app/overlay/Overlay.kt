/*
 * Shows one contact as a draggable floating button in a system overlay window, next to a zero-size
 * anchor view at the window's top-left that converts screen coordinates into layout offsets. The
 * constructor adds both views. handleTouch, installed as the button's touch listener, tells three
 * gestures apart: a short tap sends a press and a release of a toggle action, a drag moves the
 * button and reports to the OverlayListener, and a long hold lets a delayed coroutine post a
 * MessageEntry to the environment's sender. setState and setLevel change the look from outside,
 * toPersistState saves the position, and destroy removes both views and cancels the coroutine
 * scope.
 */
package app.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import androidx.core.content.res.ResourcesCompat
import app.button.PressInfo
import app.buttons.ButtonKind
import app.buttons.ButtonState
import app.chat.AppServices
import app.contacts.model.Contact
import app.icons.IconTint
import app.icons.Icons
import app.request.MessageEntry
import app.ui.AppGlobals
import com.ibnux.banten.R
import com.seldezo.ui.ContactTileBinder
import com.seldezo.ui.Haptics
import com.seldezo.ui.UiUtils
import com.seldezo.ui.overlay.OverlayButton
import com.seldezo.ui.overlay.OverlayPersist
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Date
import kotlin.math.abs

/** The name the overlay runnables of app.chat give the floating window. */
typealias OverlayWindow = Overlay

/**
 * If windowManager is null, no views are added, and destroy leaves the button in place; posX and
 * posY are the initial layout offsets.
 */
@SuppressLint("RtlHardcoded")
class Overlay(
    private val environment: OverlayEnvironment,
    private val context: Context,
    private var windowManager: WindowManager?,
    private val overlayManager: OverlayListener,
    var contact: Contact,
    val created: Date,
    posX: Int,
    posY: Int
) {
    /**
     * These are layout offsets relative to the anchor's screen origin, not raw screen coordinates;
     * drags overwrite them and toPersistState saves them.
     */
    var posX: Int =posX
        private set
    var posY: Int = posY
        private set
    /**
     * Set to null by destroy, so every method checks it before use.
     */
    var button: OverlayButton ?= null
        private set
    /**
     * A zero-size view at gravity TOP|START, 0,0; its on-screen location is the origin that layout
     * x/y are measured from, for example below a status bar.
     */
    private var anchor: View? = null
    /**
     * The button's screen position minus the finger's raw position at ACTION_DOWN, so the grabbed
     * point stays under the finger during a move.
     */
    private var offsetX = 0f
    private var offsetY = 0f
    /**
     * The button's on-screen location at ACTION_DOWN, used to detect the first 1 px of movement.
     */
    private var startX = 0
    private var startY = 0
    /**
     * Becomes true once the finger moves more than 20 px from the down point; ACTION_DOWN resets
     * it.
     */
    private var dragging = false
    private var pressTime = 0L
    private var downRawX = 0f
    private var downRawY = 0f
    /**
     * The pending long-press coroutine; it is cancelled by a new down, by the start of a drag, and
     * by ACTION_UP.
     */
    private var hideJob:Job? = null
    /**
     * resumeTalking checks this value; only setState changes it.
     */
    private var state =IOverlayViews.State_Idle
    /**
     * Runs the long-press job on the main thread; destroy cancels the scope.
     */
    private val scope = MainScope()
    init {
        // Android O and later require TYPE_APPLICATION_OVERLAY; older versions use TYPE_PHONE.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
        val button = OverlayButton(context)
        this.button = button
        // This works only because button was just assigned; updateLabel does nothing while button
        // is null.
        updateLabel()
        button.setTextSize(16f)
        button.setOnTouchListener { _, event -> Overlay.handleTouch(this, event) }
        button.setAlpha(0.9f)
        button.setBackgroundColor(Color.BLACK)
        button.setBackground(ResourcesCompat.getDrawable(context.resources, R.drawable.overlay_background, null))
        button.setTextColor(Overlay.ACCENT_COLOR)
        // The fallback width is used when windowManager is null.
        val point = Point(1080, 0)
        windowManager?.let { WindowUtils.readWindowSize(it, point) }
        // The label is limited to half the screen width, for example 1080 gives 540 px, and the
        // middle of long names is ellipsized.
        button.setMaxWidth((point.x / 2f).toInt())
        button.setMinWidth(UiUtils.getDimensionPixelSize(R.dimen.overlay_minimum_width))
        button.setMaxLines(1)
        button.setSingleLine(true)
        button.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        val padding = UiUtils.getDimensionPixelSize(R.dimen.overlay_padding)
        button.setPadding(padding, padding, padding, padding)
        // NOT_FOCUSABLE keeps input focus with the app underneath, and NOT_TOUCH_MODAL lets
        // touches outside the button pass through to the app.
        val params = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT)
        params.gravity = Gravity.TOP or Gravity.START
        params.x = posX
        params.y = posY
        windowManager?.addView(button, params)
        val view = View(context)
        anchor = view
        val params1 = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT)
        params1.gravity = Gravity.TOP or Gravity.START
        params1.x = 0
        params1.y = 0
        // The anchor takes no space; it exists only to report its screen origin.
        params1.width = 0
        params1.height = 0

        // This overrides the text colour and alpha set above according to the contact's privacy.
        refreshStyle()

        windowManager?.addView(view, params1)
    }

    /**
     * Builds a toggle action for the contact, then feeds a Ptt1 press followed by a release to the
     * session store; if no store is available, nothing is sent.
     */
    private fun startTalking()
    {
        val action = OverlayToggleAction(contact.getId(), AppGlobals.displayNames.formatContactName(contact))
        action.putButtonContact(0, environment.account?.getId(), contact.getId())
        environment.logger.warn("(OVERLAYS) Talking")

        val press = PressInfo(action, ButtonState.PRESSED, ButtonKind.Ptt1)
        val release = PressInfo(action, ButtonState.RELEASED, ButtonKind.Ptt1)

        AppServices.getSessionStore()?.consumeKey(press,null)
        AppServices.getSessionStore()?.consumeKey(release,null)
    }

    /**
     * Shows the trimmed display name; a null name clears the text.
     */
    private fun updateLabel() {
        val button = button
        if(button!=null) {
            val name = ContactTileBinder.getDisplayName(contact,null)
            button.setText(name?.trim()?.toString())
        }
    }

    /**
     * Reapplies the label, the status icon on the left, and an orange right icon (ic_default_set
     * if the contact is online now, else ic_favorite if it is open, else none), then sets colour
     * and alpha. handleTouch calls it on every ACTION_UP to undo the drag look.
     */
    fun refreshStyle() {
        val button = button
        if (button != null) {
            updateLabel()
            button.setCompoundDrawablePadding(UiUtils.getDimensionPixelSize(R.dimen.contact_status_icon_size_overlay_padding))
            val button2 = this.button
            if (button2 != null) {
                val p = ContactTileBinder.getStatusIcon(contact, contact.getStatus())
                val size = UiUtils.getDimensionPixelSize(R.dimen.contact_status_icon_size_overlay)
                button2.setCompoundDrawables(
                    Icons.getDrawableForSize(p.name, p.theme, size),
                    null,
                    if (contact.isOnlineNow()) Icons.getDrawableForSize("ic_default_set", IconTint.ORANGE, ContactTileBinder.getListItemTextSize()) else if (contact.isOpen()) Icons.getDrawableForSize("ic_favorite", IconTint.ORANGE, ContactTileBinder.getListItemTextSize()) else null,
                    null
                )
            }
            // Accent colour at 0.9 alpha unless the contact is private and not root; private
            // non-root contacts get the muted colour at 0.6.
            if (!contact.isPrivate() || contact.isRoot()) {
                button.setTextColor(Overlay.ACCENT_COLOR)
                button.setAlpha(0.9f)
            } else {
                button.setTextColor(Overlay.MUTED_COLOR)
                button.setAlpha(0.6f)
            }
        }
    }

    /**
     * Sends another press and release only when the last state was State_Talking.
     */
    fun resumeTalking() {
        if (state == IOverlayViews.State_Talking)
            startTalking()
    }

    /**
     * Views are removed only when both button and windowManager are non-null; the scope is
     * cancelled in every case.
     */
    fun destroy() {
        val button = button
        if (button != null) {
            val windowManager = windowManager
            if (windowManager != null) {
                windowManager.removeView(button)
                windowManager.removeView(anchor)
                this.button = null
                anchor = null
            }
        }
        scope.cancel()
    }

    /**
     * Unknown values change no styling but are still stored; Idle restores the colour and
     * background but not the alpha.
     */
    fun setState(state: Int) {
        when (state) {
            IOverlayViews.State_Talking -> {
                button?.setTextColor(Color.WHITE)
                button?.setBackground(ResourcesCompat.getDrawable(context.resources, R.drawable.overlay_background_talking,null))
            }
            IOverlayViews.State_Receiving -> {
                button?.setTextColor(Color.WHITE)
                button?.setBackground(ResourcesCompat.getDrawable(context.resources, R.drawable.overlay_background_receiving,null))
            }
            IOverlayViews.State_Idle -> {
                button?.setTextColor(Overlay.ACCENT_COLOR)
                button?.setBackground(ResourcesCompat.getDrawable(context.resources, R.drawable.overlay_background,null))
            }
        }

        this.state = state
    }

    fun setLevel(level: Float) {
        button?.setLevel(level)
    }

    fun toPersistState(): OverlayPersist=OverlayPersist(contact.getId(), posX, posY, created)

    companion object {
        private val ACCENT_COLOR = Color.parseColor("#FA9913")

        private val MUTED_COLOR = Color.parseColor("#99FFFFFF")

        // Returns true only for ACTION_UP, and only when the anchor, the button and the event are
        // all non-null; down and move return false.
        fun handleTouch(overlay: Overlay, event: MotionEvent?): Boolean {
            val anchor = overlay.anchor
            if (anchor != null && overlay.button != null && event != null) {
                // The long-press threshold is the system long-press timeout plus 350 ms, for
                // example 400 + 350 = 750 ms.
                val longTap = (350L + ViewConfiguration.getLongPressTimeout())
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        overlay.pressTime = System.currentTimeMillis()
                        val x = event.rawX
                        val y = event.rawY
                        overlay.downRawX = x
                        overlay.downRawY = y
                        overlay.dragging = false
                        val loc = IntArray(2)
                        val view = overlay.button
                        view?.getLocationOnScreen(loc)
                        overlay.startX = loc[0]
                        overlay.startY = loc[1]
                        // Example: button at x=500 and finger at rawX=530 give offsetX -30, so a
                        // later rawX of 600 puts the button at 570.
                        overlay.offsetX = loc[0] - x
                        overlay.offsetY = loc[1] - y

                        // Cancels any earlier job so that only one long-press report is pending.
                        overlay.hideJob?.cancel()
                        overlay.hideJob = overlay.scope.launch {
                            delay(longTap)
                            // reports a long press that was neither released nor dragged in time
                            overlay.environment.sender?.onContactUpdated(
                                MessageEntry(44, null, null, null, 1L)
                            )
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val x = event.rawX
                        val y = event.rawY
                        val downX = overlay.downRawX
                        // downX and downY hold the raw position recorded on ACTION_DOWN.
                        val downY = overlay.downRawY


                        // Example: deltas of 12 and 16 give a distance of 20, which is not above
                        // 20, so the gesture is not yet a drag.
                        val deltaX: Float = x - downX
                        val deltaY: Float = y - downY
                        val distance = Math.sqrt(
                            (deltaX * deltaX + deltaY * deltaY).toDouble()
                        ).toFloat()
                        // Entering drag mode ticks once and cancels the long-press report.
                        if (!overlay.dragging && distance > 20.0f) {
                            Haptics.vibrateTick()
                            overlay.dragging = true
                            overlay.hideJob?.cancel()
                        }

                        val loc = IntArray(2)
                        anchor.getLocationOnScreen(loc)

                        val button = overlay.button!!
                        val params = button.layoutParams as WindowManager.LayoutParams

                        val newX = (x + overlay.offsetX).toInt()
                        val newY = (y + overlay.offsetY).toInt()

                        // The button follows moves as small as 1 px even before drag mode begins,
                        // but the listener is notified only in drag mode.
                        if(abs(newX - overlay.startX)>=1 || abs(newY - overlay.startY)>=1 || overlay.dragging) {
                            // Converts screen to layout coordinates: with newY=300 and the anchor
                            // at y=63, params.y is 237.
                            params.x = newX - loc[0]
                            params.y = newY- loc[1]

                            overlay.posX = params.x
                            overlay.posY = params.y
                            overlay.windowManager?.updateViewLayout(button, params)
                            // onOverlayShown fires on every move event while dragging, not just
                            // once.
                            if(overlay.dragging) overlay.overlayManager.onOverlayShown(overlay)
                            // This drag look stays until refreshStyle runs on ACTION_UP.
                            button.setTextColor(Color.WHITE)
                            button.alpha = 0.6f
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        overlay.hideJob?.cancel()
                        // Ending a drag calls onOverlayReleased then onOverlayHidden and never
                        // starts talking.
                        if (overlay.dragging) {
                            overlay.overlayManager.onOverlayReleased()
                            overlay.overlayManager.onOverlayHidden(overlay)
                            overlay.refreshStyle()
                            return true
                        }
                        overlay.refreshStyle()
                        val pressDurationMs = System.currentTimeMillis() - overlay.pressTime
                        // A release before longTap counts as a tap even after a sub-20 px move; a
                        // longer hold only restyles, because the long-press job has already
                        // reported.
                        if(pressDurationMs<longTap)
                            overlay.startTalking()
                        return true
                    }
                }
            }
            return false
        }
    }
}
