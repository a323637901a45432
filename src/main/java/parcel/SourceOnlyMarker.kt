/*
 * Property annotation kept only in source and absent from compiled output.
 */
package parcel

import kotlin.annotation.AnnotationRetention.SOURCE
import kotlin.annotation.AnnotationTarget.PROPERTY

@Retention(SOURCE)
@Target(PROPERTY)
annotation class SourceOnlyMarker
