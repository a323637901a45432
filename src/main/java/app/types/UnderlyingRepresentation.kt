package app.types

import app.classifiers.Classifier
import app.names.Name

class UnderlyingRepresentation<Type : Classifier>(
    val underlyingPropertyName: Name,
    val underlyingType: Type
) : PlayerController<Type>() {
    /**
     * Always returns exactly one pair: the underlying property name and its type.
     */
    override fun asPairs(): List<Pair<Name, Type>> = listOf(
        Pair(underlyingPropertyName, underlyingType)
    )
}
