package app.health2

import app.rx.Function2

internal object AnyConnectedCombiner : Function2<Array<Any?>, Any?> {
    /**
     * Returns true at the first true element; an empty array gives false.
     */
    override fun apply(connections: Array<Any?>) : Any? {
        for (b in connections) {
            if (b as Boolean) {
                return true
            }
        }
        return false
    }
}
