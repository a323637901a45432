/*
 * Contract for adding, removing and type-filtering add-ons that also receives menu events.
 */
package app.addon

import com.seldezo.ui.EventListener

interface AddOnRegistry : EventListener {
    fun addAddOn(addOn: AddOn)
    fun getAddOnsByType(type: AddOnType): List<AddOn>
    fun removeAddOn(addOn: AddOn)
}
