/*
 * Injection qualifier, kept at runtime, that marks one of several bindings of one type.
 */
package app.meta2

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class Tracked
