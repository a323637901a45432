/*
 * Injection qualifier, kept at runtime, that separates bindings of the same type.
 */
package app.meta2

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class Visible
