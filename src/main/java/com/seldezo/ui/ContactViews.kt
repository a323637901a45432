/*
 * Binds contact profile data to labeled edit or display widgets and to avatar views. The spinner,
 * edit-text and check-button binders first set their widget's callback or choose the value. They
 * then share bindEditableView, which sets the mode, writes the value and hides the view when it is
 * not visible. bindTextOrHide shows or collapses a label and its text together. The avatar binders
 * fetch a tile icon, fall back to a default entry when none comes back, and release the tile after
 * use.
 */
package com.seldezo.ui

import android.graphics.Rect
import android.view.View
import android.widget.TextView
import app.profile.ValueFormatter
import app.profile.OptionSource
import com.seldezo.ui.widget.LabeledModeControlledButton
import com.seldezo.ui.widget.LabeledModeControlledEditText
import com.seldezo.ui.widget.LabeledModeControlledIntSpinner
import com.seldezo.ui.widget.LabeledModeControlledView
import app.channel.ChatEntry
import app.core2.AppState
import app.core2.ImageUtils
import app.profile2.LoadCallback
import app.profile2.ReferencedResource

object ContactViews {
    /**
     * Tracks the laid-out rect of a scroll view. ScrollLayoutListener compares currentRect with
     * initialRect and stores the new one through setRect, and ProfileSizeRunnable waits for
     * isLayoutReady.
     */
    interface ScrollInfoProvider {
        val initialRect: Rect?
        val currentRect: Rect
        fun setRect(rect: Rect?)
        val isLayoutReady: Boolean
    }

    @JvmStatic
    internal fun bindSpinner(s: Boolean, editMode: Boolean, position: Int, items: OptionSource, spinnerView: LabeledModeControlledIntSpinner, animate: Boolean) {
        spinnerView.setSpinnerCb(items)
        bindEditableView(s, editMode, position, spinnerView, animate)
    }

    @JvmStatic
    internal fun bindEditText(s: Boolean, editMode: Boolean, hint: String?, text: CharSequence?, editTextView: LabeledModeControlledEditText, animate: Boolean) {
        // When ImageUtils.isEmpty reports the text empty, the hint becomes the value. For example,
        // text "" with hint "Name" sets "Name".
        val v: CharSequence? = if (!ImageUtils.isEmpty(text)) text else hint
        bindEditableView(s, editMode, v, editTextView, animate)
    }

    @JvmStatic
    internal fun <T> bindEditableView(
        isVisible: Boolean,
        editMode: Boolean,
        v: T?,
        editableView: LabeledModeControlledView<T, *>,
        animation: Boolean
    ) {
        val mode = if (editMode) LabeledModeControlledView.Mode.EDIT else LabeledModeControlledView.Mode.DISPLAY
        editableView.mode = mode
        // In edit mode without animation the value is not written, so whatever the widget holds is
        // kept.
        if (animation || !editMode) {
            editableView.setValue(v)
        }
        // This only ever hides the view, never shows it; the caller must make it visible again
        // itself.
        if (!isVisible) {
            editableView.setVisibility(View.GONE)
        }
    }

    @JvmStatic
    fun bindTextOrHide(s: Boolean, text: CharSequence?, labelView: TextView?, textView: TextView?) {
        // The label follows the text's visibility, and text is assigned only when visible, so a
        // hidden view keeps its old text.
        val visible = s and !ImageUtils.isEmpty(text)
        textView?.let {
            if (visible) it.text = text
            it.visibility = if (visible) View.VISIBLE else View.GONE
        }
        labelView?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    @JvmStatic
    internal fun bindCheckButton(s: Boolean, editMode: Boolean, hint: Array<String>?, checkCallback: ValueFormatter, checkButton: LabeledModeControlledButton) {
        checkButton.checkCb = checkCallback
        bindEditableView(s, editMode, hint, checkButton, true)
    }

    @JvmStatic
    fun bindContactAvatar(contact: ChatEntry, profileImage: ProfileImageView, animate: Boolean, callback: LoadCallback) {
        val app = AppState.getClient()
        val iconTile: ReferencedResource?
        if (contact.isGroup()) {
            iconTile = TileIcons.createDefaultEntry(contact, animate)
        } else if (app != null) {
            // The first request passes the callback. If it returns null, the request is retried
            // without one, and the result, possibly still null, is used.
            var bd = app.getRequestSender().sendWithHandler(contact.getProfileInfo(), app.getAccountId(), callback, null, null)
            if (bd == null) {
                bd = app.getRequestSender().sendWithHandler(contact.getProfileInfo(), app.getAccountId(), null, null, null)
            }
            iconTile = bd
        } else {
            iconTile = null
        }

        // With no tile from either branch, falls back to the default entry bound by
        // bindContactImage.
        if (iconTile == null) {
            bindContactImage(contact, profileImage, animate)
            return
        }

        if (!profileImage.isAttachedToWindow) {
            profileImage.setOnlyTileIcon(iconTile, null)
        }
        iconTile.release()
    }

    @JvmStatic
    fun bindContactImage(contact: ChatEntry, profileImage: ProfileImageView, animation: Boolean) {
        val imageDrawable = TileIcons.createDefaultEntry(contact, animation)
        if (!profileImage.isAttachedToWindow) {
            profileImage.setOnlyTileIcon(imageDrawable, null)
        }
        imageDrawable.release()
    }
}
