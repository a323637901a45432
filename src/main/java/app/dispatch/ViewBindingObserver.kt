package app.dispatch

import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import app.caldalor.NotificationSettingsAdapter
import com.seldezo.onboarding.view.EmailEditFragment

/**
 * kind decides how target and value are cast, and a mismatched pair throws ClassCastException.
 */
class ViewBindingObserver(val target: Any?, val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (this.kind) {
            0 -> {
                val b: ViewPager2 = this.target as ViewPager2
                // first must be a Number used as the item, and second a Boolean passed as smoothScroll.
                val g: Pair<*, *> = value as Pair<*, *>
                b.setCurrentItem((g.first as Number).toInt(), g.second as Boolean)
                return
            }
            1 -> {
                val b: EmailEditFragment = this.target as EmailEditFragment
                val g: String? = value as String?
                EmailEditFragment.onEmailError(b, g)
                return
            }
            else -> {
                val b: NotificationSettingsAdapter = this.target as NotificationSettingsAdapter
                // The list contents are not read; any change refreshes the whole adapter.
                val g: List<*>? = value as List<*>?
                b.notifyDataSetChanged()
                return
            }
        }
    }
}
