package app.dispatch

import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import app.caldalor.NotificationSettingsAdapter
import com.seldezo.onboarding.view.EmailEditFragment

/**
 * kind decides how target and o are cast, and a mismatched pair throws ClassCastException.
 */
class ViewBindingObserver(val target: Any?, val kind: Int) : Observer<Any?> {
    override fun onChanged(o: Any?) {
        when (this.kind) {
            0 -> {
                val b: ViewPager2 = this.target as ViewPager2
                // c() must be a Number used as the item, and d() a Boolean passed as smoothScroll.
                val g: fa.y_2<*, *> = o as fa.y_2<*, *>
                b.setCurrentItem((g.c() as Number).toInt(), g.d() as Boolean)
                return
            }
            1 -> {
                val b: EmailEditFragment = this.target as EmailEditFragment
                val g: String? = o as String?
                EmailEditFragment.`onViewCreated$lambda$1`(b, g)
                return
            }
            else -> {
                val b: NotificationSettingsAdapter = this.target as NotificationSettingsAdapter
                // The list contents are not read; any change refreshes the whole adapter.
                val g: List<*>? = o as List<*>?
                b.notifyDataSetChanged()
                return
            }
        }
    }
}
