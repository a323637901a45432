/*
 * Declares a single-method callback, which Kotlin code can supply as a lambda.
 */
package com.seldezo.ui

fun interface UpdateListener {
	fun onUpdate()
}
