package com.seldezo.ui.webview

import dagger.hilt.InstallIn

/**
 * Provides the WebView URL builder.
 */
@i8.h_2
@InstallIn(k8.b_2::class)
interface WebViewEntryPoint {
    @i8.a_2
    fun createUrlBuilder(params: DefaultWebViewUrlBuilder): WebViewUrlBuilder
}
