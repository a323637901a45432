package app.di3;

import dagger.Module;
import dagger.hilt.InstallIn;

/**
 * Includes ApplicationModule so its installation comes with this module.
 */
@Module(
   includes = ApplicationModule.class
)
@InstallIn(k8.a_2.class)
@v8.a_2(
   topLevelClass = ApplicationModule.class
)
public final class AppModuleIncludes {
}
