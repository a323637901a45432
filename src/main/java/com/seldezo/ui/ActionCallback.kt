/*
 * Functional interface letting a no-argument lambda serve as an action.
 */
package com.seldezo.ui

public fun interface ActionCallback {
    operator fun invoke()
}
