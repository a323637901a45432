/*
 * Starts the given call view model whenever the view is clicked.
 */
package app.dispatch

import android.view.View

class ViewModelClickListener(val viewModel: CallInfoViewModel) : View.OnClickListener {
    override fun onClick(v: View) {
        viewModel.start()
    }
}
