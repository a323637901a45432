package app.invite

import android.view.View
import androidx.databinding.BindingAdapter
import com.google.android.material.tabs.TabLayout
import com.seldezo.plugininvite.InviteViewModel
import com.seldezo.plugininvite.SeldezoCountryCodePicker
import java.util.WeakHashMap

/**
 * Custom DataBinding BindingAdapters used by the invite layouts.
 */
object InviteBindingAdapters {

    private val tabListeners = WeakHashMap<TabLayout, TabLayout.OnTabSelectedListener>()

    /**
     * Each adapter forwards a view callback to the matching view-model callback; a null listener
     * (no view model bound yet) leaves the callback doing nothing.
     */
    @BindingAdapter("onPhoneValid")
    @JvmStatic
    fun bindPhoneValidity(ccp: SeldezoCountryCodePicker, listener: InviteViewModel.ResultCallback?) {
        ccp.setPhoneNumberValidityChangeListener {
            listener?.onComplete(it)
        }
    }

    @BindingAdapter("onTabSelected")
    @JvmStatic
    fun bindTabSelected(view: TabLayout, listener: InviteViewModel.TabListener?) {
        // Only onTabSelected forwards anything, passing the tab's position. A null tab is ignored.
        tabListeners[view]?.let { view.removeOnTabSelectedListener(it) }
        val tabListener = object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    listener?.onTabChanged(it.position)
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                // we don't need to implement this, but the TabLayout listener interface wants it
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // we don't need to implement this, but the TabLayout listener interface wants it
            }
        }
        tabListeners[view] = tabListener
        view.addOnTabSelectedListener(tabListener)
    }

    @BindingAdapter("setFocusListener")
    @JvmStatic
    fun bindFocusChange(view: View, listener: InviteViewModel.BooleanCallback?) {
        // Replaces any focus listener already set on the view.
        view.setOnFocusChangeListener { view, hasFocus ->
            listener?.onResult(hasFocus)
        }
    }

    @BindingAdapter("onSeldezoCountryChange")
    @JvmStatic
    fun bindCountryChange(ccp: SeldezoCountryCodePicker, listener: InviteViewModel.StringCallback?) {
        // The country code string is passed through unchanged.
        ccp.seldezoListener = object : SeldezoCountryCodePicker.CountryChangeListener {
            override fun onCountryChanged(cc: String) {
                listener?.onCountryCode(cc)
            }
        }
    }
}
