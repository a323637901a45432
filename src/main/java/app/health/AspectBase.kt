package app.health

import androidx.annotation.CallSuper
import io.reactivex.rxjava3.subjects.a_2
import io.reactivex.rxjava3.subjects.e_2
import l9.y_2

abstract class AspectBase(initial:HealthAspect): AspectSource {
    private val stateSubject = a_2.s(initial)
    private val stateObservable = stateSubject.h()

    final override fun observe(): y_2<HealthAspect> = stateObservable

    override val current: HealthAspect
        get() = stateSubject.c() as HealthAspect

    protected val subject: e_2<HealthAspect>
        get() = stateSubject

    @CallSuper
    override fun stop(){
        // Completing ends every observe() stream; a stopped aspect is not reused.
        stateSubject.onComplete()
    }
}
