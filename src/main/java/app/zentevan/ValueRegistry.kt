package app.zentevan

import androidx.annotation.AnyThread

/**
 * An interface for presenting remotely exported values and managing their lifecycle
 */
interface ValueRegistry {
    /** Registers an exported value */
    @AnyThread
    fun <T> register(value: FallbackValue<T>)

    /** Returns every value that is currently registered at the time of call */
    @get:AnyThread
    val values: Iterable<FallbackValue<*>>

    /**
     * Closes the value registry
     */
    @AnyThread
    fun close()
}
