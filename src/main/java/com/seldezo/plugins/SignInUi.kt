package com.seldezo.plugins

import android.content.Context
import android.content.Intent
import com.seldezo.ui.SigninActivity

/**
 * Opens the sign-in screen for a plug-in; newTask starts it from outside an activity (a
 * notification's action).
 */
class SignInUi(private val context: Context) {
    fun show(newTask: Boolean) {
        val intent = Intent(context, SigninActivity::class.java)
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
