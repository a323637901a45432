/*
 * Upper-cases any text passed to setText before storing it; null passes through as null.
 */
package com.seldezo.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView

open class TextViewUpperCase : AppCompatTextView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?)  : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun setText(text: CharSequence?, type: TextView.BufferType) {
        var chars: String? = null
        if (text != null) {
            // Maps each char alone with Character.toUpperCase, so the length never changes ('ß'
            // stays 'ß'). Any spans in the input are lost, because a plain String is stored.
            val out = CharArray(text.length)
            for (i in out.indices) {
                out[i] = Character.toUpperCase(text[i])
            }
            chars = String(out)
        }

        super.setText(chars, type)
    }
}
