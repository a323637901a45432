/*
 * When the dialog is shown its views exist, so the system message TextView can be found and handed
 * to Clickify.enableLinks.
 */
package app.overlay

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.seldezo.ui.Clickify

class DialogShowListener(private var dialog: AlertDialog) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        Clickify.enableLinks(dialog.window?.findViewById<TextView>(android.R.id.message))
    }
}
