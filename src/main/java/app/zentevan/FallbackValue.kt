package app.zentevan

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * A single exportable value that falls back to a provided value while no value has been set
 */
open class FallbackValue<T>(
    val key: String,
    val tag: String?,
    val enabled: Boolean = true,
    val level: Int = 3,
    val fallback: () -> T,
) {
    private var value: T? = null

    val rawValue: T?
        get() = value

    val subject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    val observable: Observable<Boolean> = subject

    /**
     * Calls fallback afresh on each read while no value is set; passing null to setValue returns
     * to the fallback.
     */
    fun getValue(): T = value ?: fallback()

    fun setValue(value: T?) {
        this.value = value
    }
}
