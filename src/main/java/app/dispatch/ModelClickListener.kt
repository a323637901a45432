/*
 * Forwards every click to placeCall on the held model, whichever view was clicked.
 */
package app.dispatch

import android.view.View

class ModelClickListener(val model: DispatchCallViewModel) : View.OnClickListener {
    override fun onClick(view: View) {
        val g: DispatchCallViewModel = this.model
        g.placeCall()
    }
}
