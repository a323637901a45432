/*
 * Exposes the current connection flag and an observable stream of connection flags.
 */
package app.buttons

import io.reactivex.rxjava3.core.Observable

interface ConnectionState {

	val isConnected: Boolean

	fun observeConnected(): Observable<Boolean>
}
