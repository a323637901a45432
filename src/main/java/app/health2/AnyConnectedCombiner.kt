/*
 * Returns true if any combined element, cast to Boolean, is true; false otherwise, including for
 * an empty array.
 */
package app.health2

import io.reactivex.rxjava3.functions.Function

internal object AnyConnectedCombiner : Function<Array<Any>, Any> {
    override fun apply(connections: Array<Any>) : Any {
        for (b in connections) {
            if (b as Boolean) {
                return true
            }
        }
        return false
    }
}
