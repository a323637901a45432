/*
 * Shows a sliding snackbar for one AddOn. bind fills in the name, summary and icon and slides the
 * layout in when the add-on is connected, and slides it out for a null or disconnected one.
 * Tapping the click region starts the add-on's launchIntent.
 */
package app.notification

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.addon.AddOn
import app.icons.IconTint
import app.icons.Icons
import com.ibnux.banten.R
import com.seldezo.ui.SlidingLinearLayout

class SnackbarView(private val snackbarLayout: SlidingLinearLayout) {

    private val nameView: TextView = snackbarLayout.findViewById(R.id.snackbar_name)
    private val infoView: TextView = snackbarLayout.findViewById(R.id.snackbar_info)
    private val clickRegion: View = snackbarLayout.findViewById(R.id.click_region)
    private val iconView: ImageView = snackbarLayout.findViewById(R.id.snackbar_icon)
    private var item: AddOn? = null

    /**
     * The item is stored even when the bar is hidden; the listener captures the bound add-on, so a
     * tap launches the one shown at bind time.
     */
    fun bind(item: AddOn?) {
        this.item = item
        item?.let {
            if (!it.isConnected) {
                snackbarLayout.animateShow(false, true, null)
                return
            } else {
                nameView.text = it.key
                infoView.text = it.summary
                // The summary line is hidden when empty and shown otherwise, with its visibility
                // changed only when it differs.
                if (infoView.getVisibility() != View.GONE && it.summary.length == 0) {
                    infoView.visibility = View.GONE
                } else if (infoView.visibility != View.VISIBLE && it.summary.length != 0) {
                    infoView.visibility = View.VISIBLE
                }
                Icons.setDrawableForStyle(iconView, it.name, IconTint.BLUE)
            }
            clickRegion.setOnClickListener { _ ->
                startItemActivity(it)
            }
            snackbarLayout.animateShow(true, true, null)
        } ?: snackbarLayout.animateShow(false, true, null)
    }

    private fun startItemActivity(item: AddOn) {
        snackbarLayout.context.startActivity(item.launchIntent)
    }
}
