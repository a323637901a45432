/*
 * Contract for starting a contact pick; the callback gets the chosen DisplayInfo, possibly null,
 * and a status reporter.
 */
package app.contactpicker

import app.contacts.DisplayInfo

interface ContactPicker {
    fun pick(result: (DisplayInfo?, (ContactPickerStatus) -> Unit) -> Unit)
}
