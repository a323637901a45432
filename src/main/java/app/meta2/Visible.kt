package app.meta2

import ea.d_2

/**
 * Runtime retention lets code inspect this marker through reflection after compilation.
 */
@d_2
@Retention(AnnotationRetention.RUNTIME)
annotation class Visible
