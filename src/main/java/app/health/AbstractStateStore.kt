package app.health

import app.healthstate.HealthStateStore
import io.reactivex.rxjava3.internal.operators.observable.ObservableJust
import io.reactivex.rxjava3.core.Observable

/**
 * Abstract class implementation of [StateStore] that provides common fields and methods.
 */
abstract class AbstractStateStore(
    aspect: HealthAspect
) : StateStore {
    /**
     * Reading this throws ClassCastException unless the subclass is also a HealthStateStore.
     */
    override val current: HealthAspect get() = (this as HealthStateStore).snapshot()
    /**
     * Holds only the constructor aspect; later state changes are not pushed here.
     */
    private val stateSubject = ObservableJust(aspect)
    override fun observe(): Observable<HealthAspect> = stateSubject
    override fun stop() {}
}
