package platform

import components.AppComponent
import dagger.Module
import dagger.hilt.InstallIn

/**
 * Dagger module of the platform services, listed by the app's component. The component code is
 * written by hand (AppComponent2 builds these objects), so the module declares no bindings.
 */
@Module
@InstallIn(AppComponent::class)
interface PlatformModule
