/*
 * Routes observed values by kind: 0 enables a progress button, 1 sets a TextView's text, and other
 * kinds show a toast through a web view fragment's interface.
 */
package com.seldezo.onboarding.view

import android.widget.TextView
import androidx.lifecycle.Observer
import com.seldezo.ui.ProgressButton
import com.seldezo.ui.webview.WebViewFragment

class ViewStateObserver(private val target: Any, private val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> (target as ProgressButton).also { it.isEnabled = value as Boolean }
            1 -> (target as TextView).also { it.text = value as String? }
            else -> (target as WebViewFragment).also {
                val message = value as String?
                if (!message.isNullOrEmpty()) {
                    it.webviewInterface.showToastMessage(message)
                }
            }
        }
    }
}
