/*
 * Class annotation kept in compiled binaries but invisible to reflection.
 */
package parcel

import kotlin.annotation.AnnotationRetention.BINARY
import kotlin.annotation.AnnotationTarget.CLASS

@Retention(BINARY)
@Target(CLASS)
annotation class ParcelClassMarker
