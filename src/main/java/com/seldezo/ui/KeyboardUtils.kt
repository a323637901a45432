/*
 * Offers static helpers that show, toggle or hide the soft keyboard through InputMethodManager,
 * plus one that waits for window focus before acting on a view. Each helper returns quietly on a
 * null target or a missing focus view, and swallows any exception that the input manager throws.
 */
package com.seldezo.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

/** Hides the soft keyboard of the view's window (KeyboardUtils.hideViewKeyboard). */
fun View.hideKeyboard() = KeyboardUtils.hideViewKeyboard(this)

object KeyboardUtils {

    // Does nothing for a null view. Failures while showing the keyboard are ignored.
    @JvmStatic
    fun showKeyboard(view: View?) {
        view ?: return
        val manager = view.context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        try {
            manager.showSoftInput(view, 0)
        } catch (e: Throwable) {
        }
    }

    // Does nothing if the fragment has no context or the service cast fails.
    @JvmStatic
    fun toggleKeyboard(fragment: Fragment) {
        val manager = fragment.getContext()
            ?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        try {
            manager?.toggleSoftInput(
                InputMethodManager.SHOW_IMPLICIT,
                InputMethodManager.HIDE_IMPLICIT_ONLY
            )
        } catch (e: Throwable) {
        }
    }

    // Uses the activity's focused view for the window token, so nothing happens when no view has
    // focus.
    @JvmStatic
    fun hideKeyboard(activity: Activity?) {
        activity ?: return
        val view = activity.getCurrentFocus() ?: return
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        try {
            manager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)
        } catch (e: Throwable) {
        }
    }

    @JvmStatic
    fun hideViewKeyboard(view: View?) {
        view ?: return
        val manager = view.context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        try {
            manager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)
        } catch (t: Throwable) {
        }
    }

    // Posts the task at once if the window already has focus, and only if the view actually took
    // focus. Otherwise it waits for the window to gain focus.
    @JvmStatic
    fun focusWhenWindowReady(view: View) {
        view.requestFocus()
        if (view.hasWindowFocus()) {
            if (view.isFocused) {
                view.post(ViewRunnable(2, view))
            }
        } else {
            // Wait until the window gains focus before acting on the view
            view.viewTreeObserver.addOnWindowFocusChangeListener(
                object : ViewTreeObserver.OnWindowFocusChangeListener {
                    override fun onWindowFocusChanged(hasFocus: Boolean) {
                        if (hasFocus) {
                            if (view.isFocused) {
                                view.post(ViewRunnable(2, view))
                            }
                            // The listener removes itself on the first focus gain, even when it
                            // posts nothing, so it runs at most once.
                            view.viewTreeObserver.removeOnWindowFocusChangeListener(this)
                        }
                    }
                }
            )
        }
    }

    // Inputs that are not a Dialog, or dialogs with no focused view, are ignored.
    @JvmStatic
    fun hideDialogKeyboard(dialogInterface: DialogInterface?) {
        val dialog = dialogInterface as? Dialog ?: return
        val view = dialog.getCurrentFocus() ?: return
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE)
            as InputMethodManager
        try {
            manager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)
        } catch (t: Throwable) {
        }
    }
}
