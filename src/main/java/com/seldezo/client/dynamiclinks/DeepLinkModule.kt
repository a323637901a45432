/*
 * Binds DeepLinkHandler as the single LinkHandler instance in AppComponent.
 */
package com.seldezo.client.dynamiclinks

import app.sort.LinkHandler
import components.AppComponent
import dagger.hilt.InstallIn
import dagger.Binds
import dagger.Module
import javax.inject.Singleton

@Module
@InstallIn(AppComponent::class)
interface DeepLinkModule {
	@Binds
	@Singleton
	fun bindLinkHandler(linkHandler: DeepLinkHandler): LinkHandler
}
