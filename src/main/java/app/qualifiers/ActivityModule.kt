package app.qualifiers

import dagger.Module
import dagger.hilt.InstallIn

/**
 * Empty module; it adds no bindings to the w8.a_2 component.
 */
@Module
@InstallIn(w8.a_2::class)
interface ActivityModule
