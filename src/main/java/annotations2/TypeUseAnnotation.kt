/*
 * Type-use marker annotation kept in compiled output but not visible to reflection.
 */
package annotations2

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.TYPE)
annotation class TypeUseAnnotation
