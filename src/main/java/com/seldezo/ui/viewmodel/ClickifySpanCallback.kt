package com.seldezo.ui.viewmodel

import android.view.View
import android.widget.TextView
import com.seldezo.ui.Clickify

/**
 * A [Clickify.Span.ClickListener] that simply passes the spanned [TextView] and its
 * text into the specified [callback].
 */
class ClickifySpanCallback(
    private val callback: ((TextView, String?) -> Unit),
    private val textView: TextView,
    private val text: String?
) : Clickify.Span.ClickListener {

    override fun onSpanClick(linkText: String?, view: View?) {
        // linkText is ignored; the callback always gets the full text given at construction.
        callback(textView, text)
    }
}
