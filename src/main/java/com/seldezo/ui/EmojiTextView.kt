/*
 * An AppCompatTextView that clears its text and accessibility delegate once the base detach has
 * run; the override is final, so subclasses always keep this behavior.
 */
package com.seldezo.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

open class EmojiTextView : AppCompatTextView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    final override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        text = null
        accessibilityDelegate = null
    }
}
