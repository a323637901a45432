/*
 * Outcome reported back for a pick: a success flag and a status string.
 */
package app.contactpicker

data class ContactPickerStatus(val success: Boolean, val status: String)
