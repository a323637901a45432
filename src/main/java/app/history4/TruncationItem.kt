/*
 * Renders a disabled row of view type 5. It shows the view model's description and, when linkType
 * is non-zero, a link label. Any two TruncationItems match, so the list treats them as the same
 * row.
 */
package app.history4

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ibnux.banten.R
import com.seldezo.ui.Clickify
import com.seldezo.ui.ChatController
import com.seldezo.ui.LinkClickListener
import com.seldezo.ui.ModeListItem

internal class TruncationItem(
    private val viewModel: HistoryDetailsViewModel,
    private val historyScreen: ChatController,
): ModeListItem() {
    override fun isEnabled(): Boolean {
        return false
    }

    override fun getViewType(): Int {
        return 5
    }

    override fun matches(other: ModeListItem?): Boolean {
        return other is TruncationItem
    }

    @SuppressLint("InflateParams")
    override fun createView(view: View?, parent: ViewGroup?): View? {
        // Without a context it returns the given view unchanged, possibly null, and binds nothing.
        val context = parent?.context ?: view?.context ?: return view

        var v = view
        if (v == null) {
            // The layout is inflated with no parent, which the InflateParams suppression above
            // covers.
            v = LayoutInflater.from(context)?.inflate(R.layout.history_truncation, null)
        }

        // One listener serves both the link's visibility and its click handling, so the two stay
        // consistent.
        val linkType = viewModel.linkType
        // a link type of 0 means there is no link
        val linkListener = if (linkType == 0) null else LinkClickListener(linkType, historyScreen)

        v?.findViewById<TextView?>(R.id.description)?.apply {
            text = viewModel.description
        }

        v?.findViewById<TextView?>(R.id.link)?.apply {
            val hide = linkListener == null
            // Visibility is written only when it actually changes.
            if (visibility != View.GONE && hide) {
                visibility = View.GONE
            } else if (visibility != View.VISIBLE && !hide) {
                visibility = View.VISIBLE
            }
        }?.text = viewModel.linkLabel

        // The link is made clickable only when it has a non-zero type and a non-null label.
        if (viewModel.linkType != 0 && viewModel.linkLabel != null) {
            val textView = v?.findViewById<TextView?>(R.id.link)
            Clickify.setClickableText(textView, viewModel.linkLabel, linkListener)
        }

        return v
    }
}
