/*
 * Routes observed values by kind into four targets: an input layout's enabled state, a text
 * prompt's static text handler, a TextView's text, or a web view fragment's content handler.
 */
package com.seldezo.onboarding.view

import android.widget.TextView
import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputLayout
import com.seldezo.ui.webview.WebViewFragment
import screens.TextPromptScreen

class MultiTargetObserver2(private val target: Any, private val kind: Int) : Observer<Any?> {
  override fun onChanged(value: Any?) {
    when (kind) {
      0 -> (target as TextInputLayout).also { it.isEnabled = value as Boolean }
      1 -> (target as TextPromptScreen).also { TextPromptScreen.onTextChanged(it, value as String?) }
      2 -> (target as TextView).also { it.text = value as String? }
      else -> (target as WebViewFragment).also { WebViewFragment.onContentChanged(it, value as String?) }
    }
  }
}
