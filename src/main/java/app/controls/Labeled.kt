package app.controls

/**
 * Represents an entity with an associated label.
 */
interface Labeled {
    /**
     * ButtonType entries return a fixed lowercase identifier, such as "start_shift".
     */
    fun label(): String
}
