/*
 * Marker annotation for classes, stored in compiled output but not visible to reflection.
 */
package annotations2

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS)
annotation class ClassOnlyAnnotation
