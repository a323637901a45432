/*
 * Layout listener that acts once per registration: on its first layout change it unregisters from
 * the texting view, where MaxLinesTextWatcher added it, then posts a DispatchTask3 carrying the
 * watcher onto the shadow view's queue to run later.
 */
package com.seldezo.ui

import android.view.View
import app.chat.DispatchTask3

class OneShotLayoutListener
    : View.OnLayoutChangeListener {
    private val owner: ChatController
    private val watcher: MaxLinesTextWatcher

    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        val textingView = this.owner.textingView
        if (textingView != null) {
            textingView.removeOnLayoutChangeListener(this)
        }
        val shadowView = this.owner.textingShadowView
        if (shadowView != null) {
            shadowView.post(DispatchTask3(owner, watcher, 2))
        }
    }

    internal constructor(owner: ChatController, watcher: MaxLinesTextWatcher) : super() {
        this.owner = owner
        this.watcher = watcher
    }
}
