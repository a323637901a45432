/*
 * Sends each spinner selection's position to selectOption on the view model. Clearing the
 * selection does nothing.
 */
package app.caldalor

import android.view.View
import android.widget.AdapterView

class SpinnerSelectionListener(private val owner: SettingOptionsViewModel<*>): AdapterView.OnItemSelectedListener {
    public override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        owner.selectOption(position)
    }

    public override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
