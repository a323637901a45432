/*
 * Process-wide picker handle: the shared instance forwards every pick to ContactPickerManager.
 */
package app.contactpicker

import app.contacts.DisplayInfo

class ContactPickerProxy private constructor(): ContactPicker {

    private val manager = ContactPickerManager

    override fun pick(result: (DisplayInfo?, (ContactPickerStatus) -> Unit) -> Unit) {
        manager.pick(result)
    }

    companion object {
        val shared = ContactPickerProxy()
    }
}
