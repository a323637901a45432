/*
 * Type-use annotation kept only in source and dropped by the compiler.
 */
package parcel

import kotlin.annotation.AnnotationRetention.SOURCE
import kotlin.annotation.AnnotationTarget.TYPE

@Retention(SOURCE)
@Target(TYPE)
annotation class ParcelTypeUseSourceMarker
