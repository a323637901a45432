/*
 * Hilt module that binds DefaultWebViewUrlBuilder as WebViewUrlBuilder in the activity-retained
 * component.
 */
package com.seldezo.ui.webview

import dagger.hilt.InstallIn

/**
 * Provides the WebView URL builder.
 */
@dagger.Module
@InstallIn(dagger.hilt.android.components.ActivityRetainedComponent::class)
interface WebViewEntryPoint {
    @dagger.Binds
    fun createUrlBuilder(params: DefaultWebViewUrlBuilder): WebViewUrlBuilder
}
