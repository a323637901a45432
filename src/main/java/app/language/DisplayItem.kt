/*
 * Contract for an item with a name and display text; toString is redeclared.
 */
package app.language

interface DisplayItem {
    val name: String
    val displayText: String
    override fun toString(): String
}
