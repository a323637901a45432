/*
 * Static helpers for list and dialog UI. They build styled text from a format string or from two
 * joined parts, read pixel dimensions from resources or the current theme, find the
 * ItemListAdapter behind an AdapterView even when a HeaderViewListAdapter wraps it, and tag a
 * dialog's decor view. The object holds no state, and the resource helper reads the application
 * context through AppGlobals. Most failures give back null, the input text or 0 instead of
 * throwing.
 */
package com.seldezo.ui

import android.app.Dialog
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.TextAppearanceSpan
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.HeaderViewListAdapter
import androidx.annotation.StyleRes
import app.ui.AppGlobals

object AdapterUtils {

    @JvmStatic
    fun createPlaceholderSpan(
        context: Context?,
        format: String?,
        placeholder: String,
        replacement: String,
        @StyleRes appearance: Int
    ): CharSequence? {
        if (format == null) {
            return null
        }
        // Matching is case-sensitive and finds only the first occurrence, so any later copies of
        // the placeholder stay in the text as they are.
        val index = format.indexOf(placeholder, 0, false)
        if (index < 0) {
            return format
        }

        val builder = SpannableStringBuilder()
        try {
            if (index > 0) {
                builder.append(format.substring(0, index))
            }
            builder.append(replacement)
            if (index + placeholder.length < format.length) {
                builder.append(format.substring(index + placeholder.length))
            }
            // The style covers only the replacement, which starts where the placeholder was. For
            // example, "Hi %s!" with "%s" replaced by "Bob" gives "Hi Bob!", styled over 3 to 6.
            // If a step throws, whatever was appended so far is still returned.
            builder.setSpan(
                TextAppearanceSpan(context, appearance),
                index,
                index + replacement.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        } catch (ignored: Throwable) {
            // Ignoring errors
        }

        // subSequence of a SpannableStringBuilder keeps the spans, so the result carries the
        // styling.
        return builder.subSequence(0, builder.length)
    }

    @JvmStatic
    fun joinColoredText(first: CharSequence, second: CharSequence, color: Int): CharSequence {
        val builder = SpannableStringBuilder()
        builder.append(first).append("\n").append(second)
        // The color is applied only when its alpha byte is nonzero, so a fully transparent color
        // such as 0 leaves the text plain. The span starts at the newline and covers second: with
        // "ab" and "cd" it runs from 2 to 5.
        if ((color and -0x1000000) != 0) {
            builder.setSpan(
                ForegroundColorSpan(color),
                first.length,
                first.length + second.length + 1,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        return builder.subSequence(0, builder.length)
    }

    @JvmStatic
    fun getResDimension(resource: Int): Int {
        // Gives 0 when the resources are null or the lookup throws, for example for an unknown id.
        return AppGlobals.appContext.resources?.let {
            try {
                it.getDimensionPixelSize(resource)
            } catch (ignored: Throwable) {
                0
            }
        } ?: 0
    }

    /**
     * Walks down through nested HeaderViewListAdapter wrappers. Any other adapter type, or null,
     * gives null.
     */
    @JvmStatic
    fun unwrapAdapter(adapter: Adapter?): ItemListAdapter? = when (adapter) {
        is ItemListAdapter -> adapter
        is HeaderViewListAdapter -> unwrapAdapter(adapter.wrappedAdapter)
        else -> null
    }

    /**
     * Returns a specific dimension attribute value from the theme applied.
     * @param context The context to fetch the dimension for.
     * @param resource The resource of the dimension attribute fetched.
     */
    @JvmStatic
    fun getAttrDimension(context: Context, resource: Int): Int {
        return try {
            val array = context.obtainStyledAttributes(intArrayOf(resource))
            // Gives -1 when the theme does not set the attribute, and 0 only when obtaining it
            // throws.
            val dimension = array.getDimensionPixelSize(0, -1)
            array.recycle()
            dimension
        } catch (ignored: Throwable) {
            0
        }
    }

    @JvmStatic
    fun markDialogTagged(dialog: Dialog?) {
        if (dialog == null) {
            return
        }
        dialog.window?.let {
            // peekDecorView does not create the decor view, so nothing is tagged if the dialog's
            // view does not exist yet.
            it.peekDecorView()?.tag = true
        }
    }

    /**
     * A null list gives null without touching any adapter.
     */
    @JvmStatic
    fun getAdapterOf(list: AdapterView<*>?): ItemListAdapter? =
        if (list == null) null else unwrapAdapter(list.adapter)
}
