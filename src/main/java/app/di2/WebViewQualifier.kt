/*
 * Runtime-retained qualifier; OnboardingModule uses it to mark its AuthTokenProvider binding.
 */
package app.di2

import javax.inject.Qualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
internal annotation class WebViewQualifier
