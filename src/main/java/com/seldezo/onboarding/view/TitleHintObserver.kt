/*
 * Kind 0 sets a TextInputLayout's hint and other kinds set SettingsRootActivity's title, both from
 * a nullable String; target must match kind.
 */
package com.seldezo.onboarding.view

import com.google.android.material.textfield.TextInputLayout
import com.seldezo.ui.settings.root.SettingsRootActivity
import androidx.lifecycle.Observer

class TitleHintObserver(val target: Any, val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> (target as TextInputLayout).setHint(value as String?)
            else -> (target as SettingsRootActivity).setTitle(value as String?)
        }
    }
}
