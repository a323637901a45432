package app.meta2

import ea.d_2

/**
 * Kept at runtime so reflection can find this annotation on annotated code.
 */
@d_2
@Retention(AnnotationRetention.RUNTIME)
annotation class Cached
