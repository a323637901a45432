/*
 * A no-argument callback; settings register these as change listeners and observers.
 */
package app.settings2

fun interface Action {
    fun run()
}
