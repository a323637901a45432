package app.di3;

import dagger.Module;
import dagger.hilt.InstallIn;

/**
 * Declares no bindings; it only installs into dagger.hilt.android.components.ActivityComponent and is pulled in through AppModuleIncludes.
 */
@Module
@InstallIn(dagger.hilt.android.components.ActivityComponent.class)
abstract class ApplicationModule {
}
