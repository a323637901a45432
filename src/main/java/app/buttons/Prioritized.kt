/*
 * Marks types that expose an integer priority.
 */
package app.buttons

interface Prioritized {
    val priority : Int
}
