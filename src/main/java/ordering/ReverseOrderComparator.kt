package ordering

/**
 * Compares objects with a reverse of natural order.
 */
object ReverseOrderComparator : Comparator<Comparable<Any>> {
    /**
     * Swaps the arguments, so greater values sort first.
     */
    override fun compare(a: Comparable<Any>, b: Comparable<Any>) = b.compareTo(a)
    override fun reversed() = NaturalOrderComparator
}
