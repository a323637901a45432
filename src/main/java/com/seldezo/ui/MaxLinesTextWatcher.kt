/*
 * Text watcher for the chat input that lets the field grow by its line count, records the input
 * area's height before each edit, and registers a OneShotLayoutListener to act after the next
 * layout whenever the line count changes. Every edit ends by refreshing the send buttons.
 */
package com.seldezo.ui

import android.text.Editable
import android.text.TextWatcher

class MaxLinesTextWatcher
    : TextWatcher {
    private val owner: ChatController
    // Starts at 1, so text that stays on one line never registers a listener, while going from 1
    // to 2 lines does.
    private var lastLineCount: Int = 1
    var heightBefore: Int = 0
        private set

    @Override
    public override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        val textingEditText = this.owner.textingEditText
        val lineCount = textingEditText?.getLineCount() ?: 0
        val textingEditText2 = this.owner.textingEditText
        if (textingEditText2 != null) {
            // Empty text collapses the field to one line.
            textingEditText2.setMaxLines(if (s.length > 0) lineCount else 1)
        }
        if (lineCount <= 0) return
        if (this.lastLineCount == lineCount) return
        this.lastLineCount = lineCount
        val textingView = this.owner.textingView
        textingView?.addOnLayoutChangeListener(OneShotLayoutListener(owner, this))
    }

    @Override
    public override fun afterTextChanged(s: Editable) {
        this.owner.updateSendButtons()
    }

    @Override
    public override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        val textingView = this.owner.textingView
        this.heightBefore = if (textingView == null) 0 else textingView.getHeight()
    }

    internal constructor(
        owner: ChatController
    ) : super() {
        this.owner = owner
    }

}
