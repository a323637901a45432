/*
 * A Hilt module installed in AppComponent that declares no bindings.
 */
package com.seldezo.platform.plugins

import components.AppComponent
import dagger.Module
import dagger.hilt.InstallIn

@Module
@InstallIn(AppComponent::class)
object PlugInModule
