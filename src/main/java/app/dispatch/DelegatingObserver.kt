/*
 * Forwards LiveData changes by kind: kind 0 refreshes the call pager's items, and any other kind
 * dismisses a fragment when the value is true.
 */
package app.dispatch

import androidx.lifecycle.Observer
import com.seldezo.onboarding.view.EmailEditFragment

class DelegatingObserver(val target: Any, val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> (target as CallPagerAdapter).updateItems(value as List<CallInfoViewModel>)
            else -> if (value as Boolean) {
                (target as EmailEditFragment).dismiss()
            }
        }
    }
}
