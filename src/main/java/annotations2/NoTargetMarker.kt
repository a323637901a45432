/*
 * Marker annotation for properties, discarded after compilation because its retention is SOURCE.
 */
package annotations2

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.PROPERTY)
annotation class NoTargetMarker
