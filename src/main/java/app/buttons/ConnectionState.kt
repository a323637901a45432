package app.buttons

import app.reactive.Observable

/**
 * isConnected is the current value; observeConnected emits values over time.
 */
interface ConnectionState {

	val isConnected: Boolean

	fun observeConnected(): Observable<Boolean>
}
