/*
 * Type-use annotation stored in compiled binaries but invisible to reflection.
 */
package parcel

import kotlin.annotation.AnnotationRetention.BINARY
import kotlin.annotation.AnnotationTarget.TYPE

@Retention(BINARY)
@Target(TYPE)
annotation class ParcelTypeUseMarker
