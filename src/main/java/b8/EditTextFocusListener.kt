package b8

import android.view.View
import com.seldezo.ui.KeyboardUtils

/**
 * Focus listener of a labeled edit control's inner edit text: when the edit text loses focus the
 * keyboard is hidden for the control.
 */
class EditTextFocusListener(private val control: View) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (!hasFocus) {
            KeyboardUtils.hideViewKeyboard(control)
        }
    }
}
