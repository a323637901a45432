/*
 * By kind, either rebinds a queue fragment's selected call, ignoring the value, or shows a String
 * value as a toast.
 */
package app.dispatch

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.seldezo.onboarding.view.OnboardingFragment
import com.seldezo.ui.HijackToast

class FragmentObserver(val target: Fragment, val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> DispatchQueueFragment.bindSelectedCall(
                target as DispatchQueueFragment
            )
            else -> {
                val fragment = target as OnboardingFragment<*>
                val text = value as String?
                if (!text.isNullOrBlank()) {
                    fragment.context?.let { HijackToast.makeAndShow(it, text, false) }
                }
            }
        }
    }
}
