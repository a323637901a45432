package ordering

/**
 * Compares objects with a defined natural order.
 */
object NaturalOrderComparator : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>) = a.compareTo(b)
    /**
     * Returns the shared singleton, so reversing twice gives this same object back.
     */
    override fun reversed() = ReverseOrderComparator
}
