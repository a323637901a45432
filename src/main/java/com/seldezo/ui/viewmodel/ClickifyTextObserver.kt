package com.seldezo.ui.viewmodel

import android.widget.TextView
import androidx.lifecycle.Observer
import com.seldezo.ui.Clickify

/**
 * String data observer which uses [Clickify] to make the text clickable.
 *
 * @param textView target text view
 * @param callback a callback to pass each time a click has been performed
 */
class ClickifyTextObserver(
    private val textView: TextView,
    private val callback: ((TextView, String?) -> Unit)
) : Observer<String?> {

    override fun onChanged(value: String?) {
        // Null or empty text clears the view instead of going through Clickify. Each other value
        // gets a fresh callback bound to that text.
        if (value.isNullOrEmpty()) {
            textView.text = null
        } else {
            Clickify.setClickableText(
                textView,
                value,
                ClickifySpanCallback(callback, textView, value)
            )
        }
    }
}
