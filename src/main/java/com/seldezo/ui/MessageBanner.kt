/*
 * Drives a status banner inside a view group, showing sign-in progress or connection errors for an
 * offline client. The constructor looks up the banner's child views once, makes their text links
 * tappable and wires the sign-in and cancel buttons to the given callbacks. Each start() reads the
 * client state, picks a title, info line, icon and which of the progress bar, cancel and sign-in
 * buttons appear, then tells the subclass through onVisibilityChanged whether the banner applies.
 * stop() only refreshes the button labels, and reset() drops the view references, after which
 * isPlaying reads false.
 */
package com.seldezo.ui

import android.graphics.drawable.Drawable
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.core2.AppState
import app.core2.ImageUtils
import app.icons.IconTint
import app.icons.Icons
import com.ibnux.banten.R

abstract class MessageBanner<RootView : View> : PlayerControl {
    constructor(
        group: ViewGroup?,
        onSignIn: () -> Unit,
        onCancel: () -> Unit,
    ) {
        // Each lookup stays null when the group is null or lacks that id; every later use goes
        // through a safe call, so missing views are simply skipped.
        rootView = group as? RootView
        titleView = group?.findViewById(R.id.message_name)
        infoView = group?.findViewById(R.id.message_info)
        iconView = group?.findViewById(R.id.message_icon)
        progressView = group?.findViewById(R.id.message_progress)
        signInButton = group?.findViewById(R.id.message_signin)
        cancelButton = group?.findViewById(R.id.message_cancel)
        // Link movement is needed for links inside error or status text to respond to taps.
        titleView?.setLinksClickable(true)
        titleView?.setMovementMethod(LinkMovementMethod.getInstance())
        infoView?.setLinksClickable(true)
        infoView?.setMovementMethod(LinkMovementMethod.getInstance())
        signInButton?.let {
            TextViewCompat.setCompoundDrawablesRelative(it, Icons.getDrawable("ic_accept"), null, null, null)
        }
        cancelButton?.let {
            TextViewCompat.setCompoundDrawablesRelative(it, Icons.getDrawable("ic_cancel"), null, null, null)
        }
        signInButton?.setOnClickListener {
            onSignIn()
        }
        cancelButton?.setOnClickListener {
            onCancel()
        }
    }

    protected var rootView: RootView? = null

    private var titleView: TextView? = null
    private var infoView: TextView? = null
    private var iconView: ImageView? = null
    private var progressView: ProgressBar? = null
    private var signInButton: Button? = null
    private var cancelButton: Button? = null

    final override fun start() {
        val client = AppState.getClient()
        // Slot 0 holds the progress bar, slot 1 the cancel button and slot 5 the sign-in button;
        // below, a view is shown only if a branch put it in its slot.
        val elementsToShow = Array<View?>(6) { null }
        var iconDrawable: Drawable? = null
        var text: CharSequence? = ""
        var infoText = ""
        var show = false
        var cancelEnabled = true
        // A null client gives null here, which is not false, so only a client that reports offline
        // can produce a banner.
        if (client?.isOnline == false) {
            val lm = AppState.getLanguageManager()
            val eventQueue = client.eventQueue
            val id = eventQueue.id
            // An id of -1 means no queued error; any other id takes precedence over the sign-in
            // state checked in the else branch.
            if (id != -1) {
                text = eventQueue.label
                // When the queue carries no label, the message is built from the error id and the
                // current session.
                if (ImageUtils.isEmpty(text)) {
                    text = lm.formatError(id, client.currentUser.getSession())
                }
                show = true
                iconDrawable = Icons.getDrawableForStyle("ic_error", IconTint.RED)
                if (client.isReconnecting) {
                    // reconnectDelay is multiplied by 1000 before formatting, so a delay of 5 is
                    // passed as 5000.
                    infoText = (lm.lookupString("reconnecting_in")
                            + " " + lm.formatDuration(1000L * client.reconnectDelay)
                            + ".")
                    elementsToShow[1] = cancelButton
                } else if (id == 18 || id == 19 || id == 21 || id == 20 || id == 1 || id == 2 || id == 13 || id == 32 || id == 33 || id == 42 || id == 50) {
                    // these errors offer no sign-in button
                } else {
                    // Error ids outside the listed set, when not reconnecting, offer a sign-in
                    // button.
                    elementsToShow[5] = signInButton
                }
            } else if (client.isAlwaysShowContacts) {
                if (client.isSignInPending) {
                    val signingIn = client.isSigningIn
                    // isSignInPending with isSigningIn false means a cancel is already under way,
                    // hence the cancelling text.
                    text = lm.lookupString(if (signingIn) "signing_in" else "cancelling_sign_in")
                    show = true
                    // Cancel is disabled while isSigningIn is false, when the text already reads
                    // cancelling.
                    cancelEnabled = signingIn
                    iconDrawable = null
                    elementsToShow[0] = progressView
                    elementsToShow[1] = cancelButton
                } else {
                    // Offline with no error and no pending sign-in, the banner appears only while
                    // the chat state is not ready, offering sign-in with an info icon.
                    if (!client.isChatStateReady) {
                        text = lm.formatContactStatus(0, 0, true, true, true, false, false)
                        show = true
                        iconDrawable =
                            Icons.getDrawableForStyle("ic_info", IconTint.BLUE)
                        elementsToShow[5] = signInButton
                    }
                }
            }
        }
        // When show is false the views keep their earlier content and visibility; only the
        // subclass callback learns that nothing applies.
        if (show) {
            titleView?.text = text
            // Scrolling back to the origin removes any offset left by longer text shown earlier.
            titleView?.scrollTo(0, 0)
            titleView?.updateVisibility(
                !ImageUtils.isEmpty(text)
            )
            infoView?.text = infoText
            infoView?.scrollTo(0, 0)
            infoView?.updateVisibility(
                !ImageUtils.isEmpty(infoText)
            )
            iconView?.setImageDrawable(iconDrawable)
            iconView?.updateVisibility(iconDrawable != null)
            progressView?.updateVisibility(elementsToShow[0] == progressView)
            cancelButton?.updateVisibility(
                elementsToShow[1] == cancelButton
            )
            // cancelEnabled is false only in the cancelling-sign-in case; every other path leaves
            // it true.
            cancelButton?.setEnabled(cancelEnabled)
            signInButton?.updateVisibility(
                elementsToShow[5] == signInButton
            )
        }
        // Called on every start, including when show is false, so the subclass can hide the whole
        // banner.
        onVisibilityChanged(show)
    }

    /**
     * Subclasses show or hide the banner container here.
     */
    protected abstract fun onVisibilityChanged(visibility: Boolean)

    /**
     * Only the two button labels are refreshed from the language manager; content and visibility
     * are left to start.
     */
    final override fun stop() {
        val lm = AppState.getLanguageManager()
        signInButton?.text = lm.lookupString("login_sign_in")
        cancelButton?.text = lm.lookupString("button_cancel")
    }

    /**
     * Clearing the click listeners releases the onSignIn and onCancel lambdas; with rootView null,
     * isPlaying becomes false.
     */
    override fun reset() {
        rootView = null
        titleView = null
        infoView = null
        cancelButton?.setOnClickListener(null)
        cancelButton = null
        signInButton?.setOnClickListener(null)
        signInButton = null
    }

    /**
     * True only while all seven views were found and reset has not run since.
     */
    final override val isPlaying: Boolean
        get() = rootView != null && titleView != null && infoView != null && iconView != null && progressView != null && cancelButton != null && signInButton != null
}

/**
 * Shows the banner element when the condition holds and removes it from the layout otherwise.
 */
private fun View.updateVisibility(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}
