package team

import components.AppComponent
import dagger.Module
import dagger.hilt.InstallIn

/**
 * Dagger module of the implementation of the team admin information, listed by the app's components. The component code is written by hand
 * (ServiceComponent builds these objects), so the module declares no bindings.
 */
@Module
@InstallIn(AppComponent::class)
interface AdminInfoImplModule
