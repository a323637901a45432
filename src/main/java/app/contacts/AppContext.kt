/*
 * Holds a late-set search controller and a settable, nullable static shared instance.
 */
package app.contacts

import com.seldezo.ui.AddressBookSearchController

class AppContext {
    lateinit var helper: AddressBookSearchController

    companion object {
        @JvmStatic
        var instance: AppContext? = null
    }
}
