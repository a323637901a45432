/*
 * Marker annotation usable more than once on classes and properties, dropped after compilation.
 */
package annotations2

@Repeatable
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.CLASS, AnnotationTarget.PROPERTY)
annotation class RepeatableAnnotation
