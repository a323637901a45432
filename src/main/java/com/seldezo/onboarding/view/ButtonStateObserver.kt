/*
 * Applies each observed value to a target picked by kind: 0 toggles a progress button's spinner, 1
 * sets a settings activity's title, and any other kind sets a TextView's text.
 */
package com.seldezo.onboarding.view

import android.widget.TextView
import androidx.lifecycle.Observer
import com.seldezo.ui.ProgressButton
import com.seldezo.ui.settings.behavior.SettingsBehaviorActivity

class ButtonStateObserver(
    private val target: Any,
    private val kind: Int
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> (target as ProgressButton).also { button -> button.setShowProgress(value as Boolean) }
            1 -> (target as SettingsBehaviorActivity).also { activity -> activity.title = value as String? }
            else -> (target as TextView).also { textView -> textView.text = value as String? }
        }
    }
}
