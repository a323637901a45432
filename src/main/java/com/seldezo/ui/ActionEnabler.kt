/*
 * Exposes one read-only flag saying whether an action is currently enabled.
 */
package com.seldezo.ui

interface ActionEnabler {
    val isActionEnabled: Boolean
}
