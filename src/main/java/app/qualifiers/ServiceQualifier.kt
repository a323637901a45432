/*
 * Runtime-retained Dagger qualifier for telling apart bindings of one type.
 */
package app.qualifiers

import javax.inject.Qualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class ServiceQualifier
