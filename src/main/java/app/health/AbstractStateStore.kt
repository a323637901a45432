package app.health

import io.reactivex.rxjava3.internal.operators.observable.ObservableJust
import io.reactivex.rxjava3.core.Observable

/**
 * Abstract class implementation of [AspectSource] that provides common fields and methods.
 */
abstract class AbstractStateStore(
    aspect: HealthAspect
) : AspectSource {
    /**
     * The current state is a fresh snapshot.
     */
    override fun getCurrent(): HealthAspect = getSnapshot()
    /**
     * Holds only the constructor aspect; later state changes are not pushed here.
     */
    private val stateSubject = ObservableJust(aspect)
    override fun observe(): Observable<HealthAspect> = stateSubject
    override fun stop() {}
}
