/*
 * Activity-component Hilt module that declares no bindings itself and only includes
 * ApplicationModule.
 */
package app.di3;

import dagger.Module;
import dagger.hilt.InstallIn;

@Module(
   includes = ApplicationModule.class
)
@InstallIn(dagger.hilt.android.components.ActivityComponent.class)
@dagger.hilt.codegen.OriginatingElement(
   topLevelClass = ApplicationModule.class
)
public final class AppModuleIncludes {
}
