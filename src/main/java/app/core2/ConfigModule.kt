/*
 * Gives the app component a Logger: the same BufferedLog instance every time it is injected.
 */
package app.core2

import app.ui.Logger
import components.AppComponent
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn

@Module
@InstallIn(AppComponent::class)
object ConfigModule {

    private val defaultProvider: BufferedLog = BufferedLog("".equals("true", ignoreCase = true))

    @Provides
    fun getProvider(): Logger {
        return defaultProvider
    }

}
