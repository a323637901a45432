package com.seldezo.ui

/**
 * Receiver of the events of one app bar button. The tree sets none yet, so it has no members.
 */
interface AppBarButtonEvents
