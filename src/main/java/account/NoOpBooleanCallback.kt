/*
 * A shared callback that takes a Boolean result and ignores it.
 */
package account

internal val NoOpBooleanCallback: (Boolean) -> Unit = { _: Boolean -> }
