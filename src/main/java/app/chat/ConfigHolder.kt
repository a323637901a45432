/*
 * Hilt singleton module that hands out whatever SettingsStore was stored in config wherever
 * AppSettings is injected.
 */
package app.chat

import app.settings2.AppSettings
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
object ConfigHolder {
    /**
     * Must be assigned before Hilt first asks for AppSettings, or reading the unset lateinit
     * throws.
     */
    lateinit var config: SettingsStore

    @Provides
    fun provideConfig(): AppSettings = config
}
