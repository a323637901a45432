/*
 * Declares an opt-in marker annotation; with level ERROR, using any marked declaration fails to
 * compile unless the caller opts in, and binary retention keeps the marker in compiled classes.
 */
package annotations

/**
 * Marks an API whose use requires an explicit opt-in.
 */
@Retention(AnnotationRetention.BINARY)
@MustBeDocumented
@RequiresOptIn(level = RequiresOptIn.Level.ERROR)
@Target(
	AnnotationTarget.CLASS,
	AnnotationTarget.ANNOTATION_CLASS,
	AnnotationTarget.PROPERTY,
	AnnotationTarget.FIELD,
	AnnotationTarget.LOCAL_VARIABLE,
	AnnotationTarget.VALUE_PARAMETER,
	AnnotationTarget.CONSTRUCTOR,
	AnnotationTarget.FUNCTION,
	AnnotationTarget.PROPERTY_GETTER,
	AnnotationTarget.PROPERTY_SETTER,
	AnnotationTarget.TYPEALIAS
)
@SinceKotlin("1.3")
annotation class ExperimentalApi
