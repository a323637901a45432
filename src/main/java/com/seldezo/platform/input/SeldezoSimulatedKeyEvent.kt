/*
 * Builds a key-up headset-hook event whose toString names the given source.
 */
package com.seldezo.platform.input

import android.view.KeyEvent

class SeldezoSimulatedKeyEvent(private val source: String): KeyEvent(ACTION_UP, KEYCODE_HEADSETHOOK) {
	override fun toString() = "Simulated key press from $source ${super.toString()}"
}
