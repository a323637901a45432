/*
 * Routes each observed value by kind. Kind 0 refreshes an ActiveCallView's profile image. Kind 1
 * sets a TextInputLayout hint. Kind 2 sets an activity title. Kind 3 updates a
 * NotificationSettingViewHolder label. Any other kind passes a WebexAuthError to the
 * SignInWebViewFragment's view model via handleError.
 */
package app.dispatch

import androidx.lifecycle.Observer
import app.caldalor.NotificationSettingViewHolder
import app.icons.FileNode
import app.signin2.SignInWebViewFragment
import com.google.android.material.textfield.TextInputLayout
import com.seldezo.ui.SeldezoActivity
import com.seldezo.ui.settings.history.SettingsHistoryActivity
import com.seldezo.ui.signin.viewmodel.SignInViewModelWebex
import webex.WebexAuthError

/**
 * kind decides how target and value are cast, and a mismatched pair throws ClassCastException.
 */
class ViewUpdateObserver(val target: Any?, val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (this.kind) {
            0 -> {
                val b: ActiveCallView = this.target as ActiveCallView
                val g: FileNode? = value as FileNode?
                b.bindProfileImage()
                return
            }
            1 -> {
                val b: TextInputLayout = this.target as TextInputLayout
                val g: String? = value as String?
                b.setHint(g)
                return
            }
            2 -> {
                // The cast is to SettingsHistoryActivity, so any other SeldezoActivity fails here
                // even though only setTitle is used.
                val b: SeldezoActivity = this.target as SettingsHistoryActivity
                val g: String? = value as String?
                b.setTitle(g)
                return
            }
            3 -> {
                val b: NotificationSettingViewHolder = this.target as NotificationSettingViewHolder
                val g: String? = value as String?
                b.updateSettingLabel(g)
                return
            }
            else -> {
                val b: SignInWebViewFragment = this.target as SignInWebViewFragment
                // The cast is non-nullable, so a null value throws before handleError runs.
                val g: WebexAuthError = value as WebexAuthError
                val webex: SignInViewModelWebex = b.viewModel
                webex.handleError(g)
                return
            }
        }
    }
}
