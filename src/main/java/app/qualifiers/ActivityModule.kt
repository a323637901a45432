package app.qualifiers

import dagger.Module
import dagger.hilt.InstallIn

/**
 * Empty module; it adds no bindings to the dagger.hilt.components.SingletonComponent component.
 */
@Module
@InstallIn(dagger.hilt.components.SingletonComponent::class)
interface ActivityModule
