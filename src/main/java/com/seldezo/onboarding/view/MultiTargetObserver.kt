/*
 * Observer with targets chosen by kind: kind 0 sets a view's background resource, clears it on
 * null and does nothing for a null view; kind 1 starts a received Intent from PlugInActivity,
 * ignoring null; other kinds tell SettingsAdapter an item was removed.
 */
package com.seldezo.onboarding.view

import android.content.Intent
import android.view.View
import androidx.lifecycle.Observer
import com.seldezo.platform.plugins.PlugInActivity
import app.caldalor.SettingsAdapter

class MultiTargetObserver(val target: Any?, val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        // In the else branch, value must be a non-null Int position, or the cast throws.
        when (kind) {
            0 -> {
                val view = target as View?
                val resId = value as Int?
                if (resId == null) {
                    view?.setBackground(null)
                } else {
                    view?.setBackgroundResource(resId)
                }
            }
            1 -> {
                val activity = target as PlugInActivity
                val intent = value as Intent?
                if (intent != null) {
                    // This changes the received Intent itself; CLEAR_TOP closes activities above
                    // an existing instance of the target in the task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    activity.startActivity(intent)
                }
            }
            else -> (target as SettingsAdapter).notifyItemRemoved(value as Int)
        }
    }
}
