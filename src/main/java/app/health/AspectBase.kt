/*
 * Keeps an aspect's state in a BehaviorSubject seeded with the initial value. Subscribers get the
 * latest state at once, getCurrent reads it, and subclasses push new states through subject. stop
 * completes the stream.
 */
package app.health

import androidx.annotation.CallSuper
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject
import io.reactivex.rxjava3.core.Observable

abstract class AspectBase<T : HealthAspect>(initial: T): AspectSource {
    private val stateSubject = BehaviorSubject.createDefault(initial)
    private val stateObservable = stateSubject.hide()

    final override fun observe(): Observable<T> = stateObservable

    override fun getCurrent(): T = stateSubject.value as T

    protected val subject: Subject<T>
        get() = stateSubject

    @CallSuper
    override fun stop(){
        stateSubject.onComplete()
    }
}
