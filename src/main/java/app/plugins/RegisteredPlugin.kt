package app.plugins

/**
 * Marks a plug-in class that the plug-in host loads.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class RegisteredPlugin
