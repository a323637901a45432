/*
 * An AppCompatEditText that clears its text and accessibility delegate once the base detach has
 * run; since the override is open, subclasses may change this behavior.
 */
package com.seldezo.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

open class EmojiEditText : AppCompatEditText {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        text = null
        accessibilityDelegate = null
    }
}
