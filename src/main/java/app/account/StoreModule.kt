/*
 * Hilt singleton-component module that returns one shared SessionCache, held in a private field,
 * as the AccountManager2 for every injection.
 */
package app.account

import accounts.AccountManager2
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@InstallIn(SingletonComponent::class)
@Module
object StoreModule {
    private val STORE: AccountManager2 = SessionCache()

    @Provides
    fun provideStore(): AccountManager2 {
        return STORE
    }
}
