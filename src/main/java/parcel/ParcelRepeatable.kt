/*
 * Repeatable annotation for classes and properties; source-only, so compilation discards it.
 */
package parcel

import kotlin.annotation.AnnotationRetention.SOURCE
import kotlin.annotation.AnnotationTarget.CLASS
import kotlin.annotation.AnnotationTarget.PROPERTY

@Repeatable
@Retention(SOURCE)
@Target(CLASS, PROPERTY)
annotation class ParcelRepeatable
