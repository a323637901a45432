package app.di3;

import dagger.Module;
import dagger.hilt.InstallIn;

/**
 * Declares no bindings; it only installs into k8.a_2 and is pulled in through AppModuleIncludes.
 */
@Module
@InstallIn(k8.a_2.class)
abstract class ApplicationModule {
}
