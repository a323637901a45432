/*
 * Shows one received emergency: the sender's name, a position/total suffix when more than one is
 * shown, and an optional location line with a pin button. bind sets the data and the click
 * listener, and update only changes the data. Both end in updateViews, which inflates the child
 * layout on the first call and refreshes its text on every call. onDetachedFromWindow clears the
 * listeners, the click listener and the emergency.
 */
package com.seldezo.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import app.history2.SavedPlace
import app.icons.IconTint
import app.icons.Icons
import app.contacts.model.Contact
import app.core2.AppState
import app.core2.ImageUtils
import app.ui.AppGlobals
import com.ibnux.banten.R
import emergency.EmergencyRecipient

class ReceivedEmergencyView : LinearLayout {
    var emergency: EmergencyRecipient? = null
        private set
    private var position = 0
    private var total = 0
    /**
     * The SavedPlace found on the last refresh, or null. Callers can read it, for example when the
     * pin is clicked.
     */
    var location: SavedPlace? = null
        private set
    /**
     * Kept so a child that is inflated later can be given the listener.
     */
    private var clickListener: OnClickListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) :
        super(context, attrs, defStyle)

    fun getContact(): Contact? {
        return emergency?.contact
    }

    private fun updateViews() {
        val childAt = getChildAt(0)
        var view = childAt
        if (view == null) {
            val factory = LayoutInflater.from(context)
            // Inflated without attaching; it is added with explicit layout params at the end, on
            // the first pass only.
            view = factory.inflate(R.layout.received_emergency, this, false)
        }

        var text: String
        // If any of the three views is missing or has another type, the method returns. On a first
        // pass that means the child is never added.
        val nameText = view.findViewById<View>(R.id.nameText) as? TextViewEx ?: return
        val locationText =
            view.findViewById<View>(R.id.locationText) as? TextViewEx ?: return
        val locationBtn =
            view.findViewById<View>(R.id.locationPin) as? ImageButtonEx ?: return

        text = ""
        val emergency = emergency
        if (emergency != null) {
            val user = emergency.channelUser
            if (user != null) {
                val languageManager = AppState.getLanguageManager()
                text = AppGlobals.displayNames.formatChannelUser(user, false) ?: ""
                val total = total
                // Any total other than 1, including 0, uses the suffix template. For example, with
                // position 2 and total 3, a template "%name% (%value%/%total%)" becomes "<name>
                // (2/3)".
                if (total != 1) {
                    val suffix = languageManager.lookupString("emergency_multiple_suffix")
                    text = suffix
                        .replace("%name%", text, false)
                        .replace("%value%", position.toString(), false)
                        .replace("%total%", total.toString(), false)
                }
            }
        }

        nameText.setText(text)
        val messageView = ClientHolder.client.getMessageView()
        val location = messageView
            ?.findEmergencyMessage(512, emergency?.emergencyId)
            // Only a SavedPlace result is kept. Anything else, or no message view, leaves the
            // location null and the location text empty.
            as? SavedPlace
        locationText.setText(location?.subchannelName ?: "")
        this.location = location

        val locationBtnTooltip = AppState.getLanguageManager().lookupString("details_location")
        locationBtn.contentDescription = locationBtnTooltip

        val isTextEmpty = ImageUtils.isEmpty(locationText.getText())
        // The location text is hidden when empty and shown otherwise, and the pin button always
        // takes the same visibility.
        if (locationText.getVisibility() != GONE && isTextEmpty) {
            locationText.setVisibility(GONE)
        } else if (locationText.getVisibility() != VISIBLE && !isTextEmpty) {
            locationText.setVisibility(VISIBLE)
        }
        locationBtn.setVisibility(locationText.getVisibility())

        // The listeners, icon and layout are only set up when the child view was just inflated
        if (childAt != null) {
            return
        }

        locationBtn.setOnClickListener(clickListener)
        view.setOnClickListener(clickListener)
        Icons.setDrawableForStyle(locationBtn, "ic_user_list_location", IconTint.WHITE)
        val layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        addView(view, layoutParams)
    }

    /**
     * The listener is also set on an existing child, because updateViews attaches listeners only
     * on first inflation.
     */
    fun bind(emergency: EmergencyRecipient?, pos: Int, total: Int, listener: OnClickListener) {
        this.emergency = emergency
        position = pos
        this.total = total
        clickListener = listener
        getChildAt(0)?.setOnClickListener(listener)
        getChildAt(0)?.findViewById<View>(R.id.locationPin)?.setOnClickListener(listener)
        updateViews()
    }

    /**
     * Keeps the current listener. After a detach, update alone does not restore the click
     * handlers.
     */
    fun update(emergency: EmergencyRecipient?, pos: Int, total: Int) {
        this.emergency = emergency
        position = pos
        this.total = total
        updateViews()
    }

    /**
     * After this, clicks do nothing until bind is called again.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val view = getChildAt(0)
        if (view != null) {
            view.setOnClickListener(null)
            val locBtn = view.findViewById<View>(R.id.locationPin)
            locBtn?.setOnClickListener(null)
        }
        clickListener = null
        emergency = null
    }
}
