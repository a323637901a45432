/*
 * Runs one deferred UI step chosen by an integer action code, casting the untyped target to the
 * type that code expects: 0 a SignupActivity state, 1 an AccountsActivity, 2 a ChatController, 3 a
 * ProfileActivity, and any other code an EditText.
 */
package com.seldezo.ui

import android.widget.EditText
import app.core2.AppState

class ActionTask(private val target: Any, private val action: Int) : Runnable {
    override fun run() {

        // A target of the wrong type for its code fails at the cast with ClassCastException.
        when (action) {
            0 -> {
                val state: SignupActivity.SignupActivityState = target as SignupActivity.SignupActivityState
                // Once the activity is no longer alive, nothing runs here, so the creating-account
                // flag is left as it was.
                if (state.activity.isAlive()) {
                    SignupActivity.clearCreatingAccount(state.activity)
                    state.activity.hideProgress()
                    state.activity.showToastText(AppState.getLanguageManager().formatError(6, null))
                }
            }
            1 -> {
                val accountsActivity: AccountsActivity = target as AccountsActivity
                AccountsActivity.updateButtons(accountsActivity)
            }
            2 -> {
                val controller: ChatController = target as ChatController
                controller.refresh()
            }
            3 -> {
                val profileActivity: ProfileActivity = target as ProfileActivity
                if (profileActivity.isAlive()) {
                    profileActivity.showProgressMessage("profile_category_loading")
                }
            }
            else -> {
                val editText: EditText = target as EditText
                KeyboardUtils.showKeyboard(editText)
            }
        }
    }
}
