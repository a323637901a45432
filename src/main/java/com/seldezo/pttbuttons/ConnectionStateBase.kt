/*
 * A connection state that connects when its observable is subscribed to and disconnects once its
 * last observer is gone. Every caller of observeConnected gets the same Observable over one
 * BehaviorSubject, so a late subscriber at once receives the last value pushed. The private
 * connected flag keeps onConnect and onDisconnect from running again while the state is unchanged.
 */
package com.seldezo.pttbuttons

import androidx.annotation.CallSuper
import app.buttons.ConnectionState
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject
import io.reactivex.rxjava3.core.Observable

abstract class ConnectionStateBase : ConnectionState {

    /**
     * Set only by onConnect and cleared only by onDisconnect; both subscribe and dispose checks
     * read it.
     */
    private var connected = false
    protected val connectionState: BehaviorSubject<Boolean> = BehaviorSubject.create()

    // Connects when subscribed and disconnects once no observers are left (doFinally runs after
    // the subject has dropped the observer)
    private val connectedObservable: Observable<Boolean> = connectionState
        .doOnSubscribe { onSubscribeCheck(this) }
        .doFinally { onDisposeCheck(this) }

    private companion object {
        private fun onDisposeCheck(state: ConnectionStateBase) {
            if (!state.connectionState.hasObservers() && state.connected) {
                state.onDisconnect()
            }
        }

        private fun onSubscribeCheck(state: ConnectionStateBase) {
            if (!state.connected) {
                state.onConnect()
            }
        }
    }

    final override fun observeConnected(): Observable<Boolean> = connectedObservable

    /**
     * Lets subclasses push new connected values that every current and later observer sees.
     */
    protected fun stateSubject(): Subject<Boolean> = connectionState

    /**
     * Overrides must call super, or the flag stays false and the first value is never pushed.
     */
    @CallSuper
    protected open fun onConnect(): Unit {
        connected = true
        connectionState.onNext(isConnected)
    }

    @CallSuper
    protected open fun onDisconnect(): Unit {
        // Pushes nothing, so the subject keeps its last value for the next subscriber.
        connected = false
    }
}
