/*
 * An Observer whose kind picks how the target and each new value are handled. Kind 0 casts the
 * value to a String and calls ActiveCallView's `setChannel$lambda$0` with the target. Kind 1
 * copies a String into a TextInputLayout's EditText. Kind 2 passes a Boolean to
 * NotificationSoundViewHolder. Any other kind passes a Boolean to SignInWebViewFragment. A value
 * or target of the wrong type fails its cast.
 */
package app.dispatch

import android.widget.EditText
import androidx.lifecycle.Observer
import app.caldalor.NotificationSoundViewHolder
import app.signin2.SignInWebViewFragment
import com.google.android.material.textfield.TextInputLayout

class TextFieldObserver(val target: Any?, val kind: Int) : Observer<Any?> {
    override fun onChanged(o: Any?) {
        when (this.kind) {
            0 -> {
                val b: ActiveCallView = this.target as ActiveCallView
                val g: String? = o as String?
                ActiveCallView.`setChannel$lambda$0`(b)
                return
            }
            1 -> {
                val b: TextInputLayout = this.target as TextInputLayout
                val g: String? = o as String?
                var editText: EditText? = b.editText
                var label: String? = null
                label =
                    if (editText == null) {
                        null
                    } else {
                        editText.text?.toString()
                    }
                // Returning when the text already matches avoids another setText, which would
                // notify text watchers again. A missing EditText reads as null, so a null value
                // also returns here.
                if (label == g) {
                    return
                }
                editText = b.editText
                if (editText != null) {
                    editText.setText(g)
                }
                return
            }
            2 -> {
                val b: NotificationSoundViewHolder = this.target as NotificationSoundViewHolder
                val g: Boolean? = o as Boolean?
                NotificationSoundViewHolder.`onViewAttachedToWindow$lambda$0`(b, g)
                return
            }
            else -> {
                val b: SignInWebViewFragment = this.target as SignInWebViewFragment
                val g: Boolean? = o as Boolean?
                SignInWebViewFragment.`observeViewModel$lambda$0`(b, g)
                return
            }
        }
    }
}
