/*
 * Kind 0 sets a progress button's label, and other kinds read a Boolean flag and act only when it
 * is true.
 */
package com.seldezo.onboarding.view

import androidx.lifecycle.Observer
import com.seldezo.ui.ProgressButton
import com.seldezo.ui.webview.WebViewFragment
import webex.WebexSignInScreen

class FlowResetObserver(
    private val target: Any,
    private val kind: Int
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> (target as ProgressButton).also { button -> button.text = value as String? }
            1 -> (target as WebexSignInScreen).also {
                // On true, the typed input is cleared before the session is reset.
                if (value as Boolean) {
                    it.inputState().clear()
                    it.session().reset()
                }
            }
            else -> (target as WebViewFragment).also {
                // On true, the host activity navigates back, and a detached fragment does nothing.
                if (value as Boolean) {
                    it.activity?.onBackPressed()
                }
            }
        }
    }
}
