/*
 * Event hub keyed by integer codes: callers subscribe to all events, one code or a set of codes,
 * observe chosen codes as Observables, make one-off requests and submit events.
 */
package app.status

import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.core.Observable
import events.Event

interface StatusCodeSource {
    fun subscribeAll(callback: (Event) -> Unit): Disposable
    fun subscribeCode(code: Int, callback: (Event) -> Unit): Disposable
    fun subscribeCodes(codes: Set<Int>, callback: (Event) -> Unit): Disposable
    fun observeCodes(codes: Set<Int>): Observable<Event>
    fun requestCode(code: Int, callback: (Event) -> Unit)
    fun submit(event: Event)
    fun observeCodes(vararg codes: Int): Observable<Event>
}
