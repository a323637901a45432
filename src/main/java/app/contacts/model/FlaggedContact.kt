/*
 * A contact that can carry a flag, read through isFlagged.
 */
package app.contacts.model

interface FlaggedContact : Contact {
    fun isFlagged(): Boolean
}
