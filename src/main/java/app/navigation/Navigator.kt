/*
 * Moves to a Destination; kind is optional and defaults to null.
 */
package app.navigation

interface Navigator {

    fun navigate(destination: Destination, kind: NotificationKind? = null)
}
