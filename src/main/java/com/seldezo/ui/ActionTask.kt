package com.seldezo.ui

import android.widget.EditText
import app.core2.AppState

/**
 * Runs one UI step chosen by action. The target must be the type its branch casts to, or a
 * ClassCastException is thrown. Any action outside 0–3 treats the target as an EditText.
 */
class ActionTask(private val target: Any, private val action: Int) : Runnable {
    override fun run() {

        when (action) {
            0 -> {
                val a: SignupActivity.SignupActivityState = target as SignupActivity.SignupActivityState
                // Skipped when the activity is no longer valid, so a task that runs after the
                // screen has closed does nothing.
                if (a.activity.isAlive()) {
                    SignupActivity.clearCreatingAccount(a.activity)
                    a.activity.hideProgress()
                    a.activity.showToastText(AppState.getLanguageManager().formatError(6, null))
                }
            }
            1 -> {
                val a: AccountsActivity = target as AccountsActivity
                AccountsActivity.updateButtons(a)
            }
            2 -> {
                val a: ChatController = target as ChatController
                a.refresh()
            }
            3 -> {
                val a: ProfileActivity = target as ProfileActivity
                if (a.isAlive()) {
                    a.showProgressMessage("profile_category_loading")
                }
            }
            else -> {
                val a: EditText = target as EditText
                KeyboardUtils.showKeyboard(a)
            }
        }
    }
}
