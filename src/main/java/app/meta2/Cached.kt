/*
 * Injection qualifier, kept at runtime, that tells apart bindings sharing one type.
 */
package app.meta2

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class Cached
