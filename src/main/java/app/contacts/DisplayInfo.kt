/*
 * Declares display text: an optional description and label, and a required name.
 */
package app.contacts

interface DisplayInfo {
    val description: String?
    val label: String?
    val name: String
}
