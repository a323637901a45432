package services

import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ViewModelComponent

/**
 * Dagger module of the services the view models use, listed by the view-model component
 * (AppComponent3). The component code is written by hand (ViewModelFactoryMap builds these
 * objects), so the module declares no bindings.
 */
@Module
@InstallIn(ViewModelComponent::class)
interface ServicesModule
