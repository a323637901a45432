package scope

import app.status.StatusCodeSource
import events.Event
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * The app-wide event stream: the application submits each client event, subscribers pick events
 * by their type code.
 */
object ApplicationScope : StatusCodeSource {
    private var events = PublishSubject.create<Event>().toSerialized()

    /**
     * The stream lives as long as the application: a new one (a new process on a device, several
     * in one host process) starts a new stream, and the previous application's subscribers stay
     * with the old one.
     */
    fun restart() {
        events = PublishSubject.create<Event>().toSerialized()
    }

    override fun subscribeAll(callback: (Event) -> Unit): Disposable = events.subscribe { callback(it) }

    override fun subscribeCode(code: Int, callback: (Event) -> Unit): Disposable =
        observeCodes(code).subscribe { callback(it) }

    override fun subscribeCodes(codes: Set<Int>, callback: (Event) -> Unit): Disposable =
        observeCodes(codes).subscribe { callback(it) }

    override fun observeCodes(codes: Set<Int>): Observable<Event> = events.filter { it.getType() in codes }

    override fun observeCodes(vararg codes: Int): Observable<Event> = observeCodes(codes.toSet())

    /**
     * The callback gets the next event with this code, once.
     */
    override fun requestCode(code: Int, callback: (Event) -> Unit) {
        observeCodes(code).take(1).subscribe { callback(it) }
    }

    override fun submit(event: Event) {
        events.onNext(event)
    }
}
