package app.health

import androidx.annotation.CallSuper
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject
import io.reactivex.rxjava3.core.Observable

abstract class AspectBase(initial:HealthAspect): AspectSource {
    private val stateSubject = BehaviorSubject.createDefault(initial)
    private val stateObservable = stateSubject.hide()

    final override fun observe(): Observable<HealthAspect> = stateObservable

    override fun getCurrent(): HealthAspect = stateSubject.value as HealthAspect

    protected val subject: Subject<HealthAspect>
        get() = stateSubject

    @CallSuper
    override fun stop(){
        // Completing ends every observe() stream; a stopped aspect is not reused.
        stateSubject.onComplete()
    }
}
