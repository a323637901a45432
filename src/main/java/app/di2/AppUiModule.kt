/*
 * Puts the shared ActivityTransitionTracker in Hilt's singleton graph as the app's ItemListener2,
 * and also hands it out through a plain Provider for code outside Dagger.
 */
package app.di2

import com.seldezo.ui.ActivityTransitionTracker
import com.seldezo.ui.ItemListener2
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn

@Module
@InstallIn(dagger.hilt.components.SingletonComponent::class)
interface AppUiModule {

    companion object {

        /** provideUi as a provider, for Java callers. */
        @JvmField
        val instance: javax.inject.Provider<ItemListener2> = javax.inject.Provider { provideUi() }

        /**
         * Returns whatever getInstance yields on each call, because the module adds no scope of
         * its own.
         */
        @Provides
        fun provideUi(): ItemListener2 =
            ActivityTransitionTracker.getInstance()

    }

}
