package app.di2

import javax.inject.Qualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * A [Qualifier] for currently used app theme res id
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
internal annotation class ThemeQualifier
