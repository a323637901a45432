package com.seldezo.ui

import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import app.icons.IconTint
import app.icons.Icons

/**
 * Helper functions for working with views.
 */
object ViewUtils {

    /**
     * Returns a drawable with a lock icon or null in case of error.
     */
    private fun createLockIcon(view: TextView, alignBaseline: Boolean): Drawable? {
        // The icon is requested at the text size in pixels so it scales with the font. If the
        // lookup returns null, this function returns null too.
        val drawable = Icons.getDrawableForSize("ic_locked", IconTint.WHITE, view.textSize.toInt())
            ?: return null
        // Tints the icon with the text's color state list so it follows the text color. With no
        // text colors, the icon keeps its WHITE tint.
        view.textColors?.let { DrawableCompat.setTintList(drawable, it) }
        // Each side gets a quarter of the icon width as padding. For example, a 24 px icon gets 6
        // px per side, for a total width of 36 px.
        val shift = drawable.intrinsicWidth / 4
        // A baseline-aligned icon is lowered by 1/12 of its height, e.g. 2 px for a 24 px icon.
        // Otherwise it is not lowered.
        val verticalInset = if (alignBaseline) { drawable.intrinsicHeight / 12 } else { 0 }
        // The negative bottom inset lets the icon draw past its bounds, so it keeps its full
        // height but hangs below the baseline.
        val result = InsetDrawable(drawable, shift, 0, shift, -verticalInset)
        // ImageSpan sizes itself from these bounds, so they must be set explicitly. For a 24 px
        // baseline icon the bounds are 36 x 22.
        result.setBounds(0, 0, shift * 2 + drawable.intrinsicWidth, drawable.intrinsicHeight - verticalInset)
        return result
    }

    /**
     * Appends lock drawable to the text if you need to display lock icon and adds footer to it if needed
     */
    fun appendLockedText(view: TextView, text: CharSequence, isLocked: Boolean, footer: CharSequence?): CharSequence {
        // Not locked, so no lock icon is shown
        if (!isLocked) {
            return if (footer != null) {
                // Colors the footer with the text color when one is available
                val footerColor = view.textColors
                if (footerColor != null) {
                    // Uses the color the text colors give for a state set holding only 0, with 0
                    // as the fallback.
                    AdapterUtils.joinColoredText(text, footer, footerColor.getColorForState(intArrayOf(0), 0))
                } else {
                    val builder = SpannableStringBuilder()
                    builder.append(text)
                    builder.append("\n")
                    builder.append(footer)
                    builder.subSequence(0, builder.length)
                }
            } else {
                // keeps the original text
                text
            }
        }

        // Adds lock icon after the text
        val drawable = createLockIcon(view, true)
            ?: return text
        val builder = SpannableStringBuilder()
        builder.append(text)
        // The non-breaking space keeps the icon on the same line as the last word. The "x" is a
        // placeholder that the image span draws over.
        builder.append("\u00a0x")
        // The span covers only the final placeholder character.
        builder.setSpan(ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE), builder.length - 1, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        // Adds footer if needed
        return if (footer != null) {
            val footerColor = view.textColors
            if (footerColor != null) {
                // The footer is joined after the icon, so the icon stays at the end of the main
                // text.
                AdapterUtils.joinColoredText(builder.subSequence(0, builder.length), footer, footerColor.getColorForState(intArrayOf(0), 0))
            } else {
                builder.append("\n")
                builder.append(footer)
                builder.subSequence(0, builder.length)
            }
        } else {
            builder.subSequence(0, builder.length)
        }
    }

    /**
     * Returns a drawable for TextView that displays lock icon
     */
    @JvmStatic
    fun getLockIcon(view: TextView): Drawable? = createLockIcon(view, false)

    /**
     * The activity behind a view (UiUtils.getActivity), null for none.
     */
    @JvmStatic
    fun getActivity(view: View?): android.app.Activity? = UiUtils.getActivity(view)

    /**
     * Opens the store's web page of an app package in the browser.
     */
    @JvmStatic
    fun openMarketPage(activity: android.app.Activity, packageName: String) {
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW,
            android.net.Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
        SeldezoBaseApplication.tryStartActivity(activity, intent)
    }

    /**
     * Lets go of a closing screen's views (UiUtils.clearActivityViews).
     */
    @JvmStatic
    fun releaseActivity(activity: android.app.Activity?) {
        UiUtils.clearActivityViews(activity)
    }

    /**
     * Caps a view's width: a view that fills its parent or is wider gets the given width.
     */
    @JvmStatic
    fun setMaxWidth(view: View?, width: Int) {
        val params = view?.layoutParams ?: return
        if (params.width == ViewGroup.LayoutParams.MATCH_PARENT || params.width > width) {
            params.width = width
            view.layoutParams = params
        }
    }

    /**
     * Gives every direct child of the group the same click listener.
     */
    @JvmStatic
    fun setOnClickListenerForChildren(group: ViewGroup?, listener: View.OnClickListener?) {
        if (group == null) return
        for (i in 0 until group.childCount) {
            group.getChildAt(i).setOnClickListener(listener)
        }
    }
}
