package team

import components.AppComponent
import dagger.Module
import dagger.hilt.InstallIn

/**
 * Dagger module of the team member and channel deletion dialogs, listed by the app's components. The component code is written by hand
 * (ServiceComponent builds these objects), so the module declares no bindings.
 */
@Module
@InstallIn(AppComponent::class)
interface TeamDeletionModule
