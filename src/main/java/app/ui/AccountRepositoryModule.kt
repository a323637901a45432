/*
 * Hilt module, installed in the singleton component, that binds AccountRepository to
 * AccountRepositoryImpl for injection.
 */
package app.ui

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@InstallIn(SingletonComponent::class)
@Module
interface AccountRepositoryModule {
    @Binds
    fun provideAccountRepository(impl: AccountRepositoryImpl): AccountRepository
}
