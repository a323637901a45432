package app.addon

import com.seldezo.ui.MenuViewCallbacks

/**
 * Stores add-ons and returns them filtered by type.
 */
interface AddOnRegistry : MenuViewCallbacks {
    fun addAddOn(addOn: AddOn)
    fun getAddOnsByType(type: AddOnType): List<AddOn>
    fun removeAddOn(addOn: AddOn)
}
