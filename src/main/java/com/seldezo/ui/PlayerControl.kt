/*
 * Declares a player that reports whether it is playing or paused and that can be started, stopped
 * and reset.
 */
package com.seldezo.ui

interface PlayerControl {
	val isPlaying: Boolean

	val isPaused: Boolean

	fun start()

	fun stop()

	fun reset()
}
