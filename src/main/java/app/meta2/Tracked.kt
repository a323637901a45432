package app.meta2

import ea.d_2

/**
 * Runtime retention keeps this annotation readable by reflection while the app runs.
 */
@d_2
@Retention(AnnotationRetention.RUNTIME)
annotation class Tracked
