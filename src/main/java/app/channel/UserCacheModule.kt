/*
 * Hilt module that hands the one UserCache instance to every ContactListView injection.
 */
package app.channel

import app.contacts.model.ContactListView
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
object UserCacheModule {
    @Provides
    fun provideUserCache(): ContactListView {
        return CACHE
    }

    private val CACHE: ContactListView = UserCache()
}
