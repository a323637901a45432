/*
 * Type-use marker annotation that exists only in source.
 */
package annotations2

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.TYPE)
annotation class TypeAnnotation
