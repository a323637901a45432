/*
 * Lets the keyboard Done key act as the dialog's OK button by calling the given click listener
 * with BUTTON_POSITIVE and a null dialog, consuming only that action.
 */
package presence

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

/**
 * Converts the "Done" editor action to "OK" button dialog event.
 */
internal class EditorActionListener(
    private val runPositive: DialogInterface.OnClickListener
) : TextView.OnEditorActionListener {
    override fun onEditorAction(textView: TextView?, i: Int, keyEvent: KeyEvent?): Boolean {
        if (i == EditorInfo.IME_ACTION_DONE) {
            runPositive.onClick(null, DialogInterface.BUTTON_POSITIVE)
            return true
        }
        return false
    }
}
