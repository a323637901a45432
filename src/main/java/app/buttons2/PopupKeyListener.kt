/*
 * Hands each key the popup receives to the owner, whose true result marks it consumed.
 */
package app.buttons2

import android.content.DialogInterface
import android.view.KeyEvent

internal class PopupKeyListener(val owner: SonimKeyHandler): DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return owner.onSoftKeyCode(keyCode)
    }
}
